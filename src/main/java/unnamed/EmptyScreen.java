package unnamed;

/**
 * Declares nothing of its own; all members come from StreamHeader.
 */
public final class EmptyScreen extends StreamHeader
{

}
