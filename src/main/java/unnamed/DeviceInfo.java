/*
 * Holds one device's connection record (name, address, port, user name, password, type) plus an
 * id, and moves the record to and from a data stream. read and write use the same field order, but
 * write leaves out the id, so whoever reads supplies it from outside the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DeviceInfo
{
    private int id;
    private String name;
    private String address;
    private int port;
    private String userName;
    private String password;
    private int type;

    public DeviceInfo()
    {
        // Placeholder values until the caller sets the fields. id stays -1 because there is no
        // setter for it; only read changes it.
        id = -1;
        name = "device";
        address = "127.0.0.1";
        port = 8000;
        userName = "admin";
        password = "12345";
        type = 0;
    }

    public DeviceInfo(int id, String name, String address, int port, String userName, String password, int type)
    {
        this.id = id;
        this.name = name;
        this.address = address;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.type = type;
    }

    public final void read(int id, DataInputStream in) throws IOException
    {
        this.id = id;
        // Must match write's order exactly, or every later field is read from the wrong bytes.
        name = in.readUTF();
        address = in.readUTF();
        port = in.readInt();
        userName = in.readUTF();
        password = in.readUTF();
        type = in.readInt();
    }

    public final void write(DataOutputStream out) throws IOException
    {
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes, and
        // a null field throws.
        out.writeUTF(name);
        out.writeUTF(address);
        out.writeInt(port);
        out.writeUTF(userName);
        out.writeUTF(password);
        out.writeInt(type);
    }

    public final int getId()
    {
        return id;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final String getAddress()
    {
        return address;
    }

    public final void setAddress(String address)
    {
        this.address = address;
    }

    public final int getPort()
    {
        return port;
    }

    public final void setPort(int port)
    {
        this.port = port;
    }

    public final String getPassword()
    {
        return password;
    }

    public final void setPassword(String password)
    {
        this.password = password;
    }

    public final String getUserName()
    {
        return userName;
    }

    public final void setUserName(String userName)
    {
        this.userName = userName;
    }

    public final int getType()
    {
        return type;
    }

    public final void setType(int type)
    {
        this.type = type;
    }
}
