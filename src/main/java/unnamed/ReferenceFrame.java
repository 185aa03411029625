package unnamed;

/**
 * Part of DecoderContext; holds nothing yet.
 */
public final class ReferenceFrame
{
}
