/*
 * Wraps an HttpCookie so it can go through Java serialization by writing its fields in a fixed
 * order and reading them back in the same order. The remaining max-age is adjusted for elapsed
 * time on both write and read, so a restored cookie keeps roughly its original expiry. equals and
 * hashCode delegate to the wrapped cookie, so a wrapper compares equal to the bare HttpCookie it
 * holds.
 */
package com.ge.dig.sws.grid.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Objects;

import org.apache.commons.lang3.reflect.FieldUtils;

@SuppressWarnings("PMD.AccessorClassGeneration")
class SerializableHttpCookie implements Serializable
{
    private static final long serialVersionUID = 6174381373722046735L;
    /**
     * Marked transient because writeObject and readObject handle its fields by hand.
     */
    private transient HttpCookie cookie;

    public SerializableHttpCookie(HttpCookie cookie)
    {
        this.cookie = cookie;
    }

    public HttpCookie getCookie()
    {
        return cookie;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The creation time is read from a private field by reflection; if that fails it stays at
        // now, so no elapsed time is subtracted.
        long whenCreated = System.currentTimeMillis();
        try{
            whenCreated = (Long)FieldUtils.readDeclaredField(cookie, "whenCreated", true);
        }catch(Exception ignore){}

        long now = System.currentTimeMillis();
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
        out.writeBoolean(cookie.isHttpOnly());

        out.writeLong(now);
        // Stores the seconds left: a max-age of 3600 on a cookie created 600 seconds ago is saved
        // as 3000.
        out.writeLong(cookie.getMaxAge() - (now - whenCreated) / 1000);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        //read in all the data from the input stream and add it onto the cookie
        String name = (String)in.readObject();
        // Reads must follow the exact order of the writes in writeObject.
        String value = (String)in.readObject();
        cookie = new HttpCookie(name, value);
        cookie.setComment((String)in.readObject());
        cookie.setCommentURL((String)in.readObject());
        cookie.setDomain((String)in.readObject());
        cookie.setPath((String)in.readObject());
        cookie.setPortlist((String)in.readObject());
        cookie.setVersion(in.readInt());
        cookie.setSecure(in.readBoolean());
        cookie.setDiscard(in.readBoolean());
        cookie.setHttpOnly(in.readBoolean());

        long whenCreated = in.readLong();
        long maxAgeLeft = in.readLong() * 1000;
        long now = System.currentTimeMillis();
        long timeDifference = now - whenCreated;
        // Example: 3000 seconds saved and read back 1000 seconds later gives 2000; a clock earlier
        // than the save time, or elapsed time beyond what was left, gives 0.
        long maxAge = (now <= whenCreated || timeDifference > maxAgeLeft) ? 0 : (maxAgeLeft - timeDifference) / 1000;
        cookie.setMaxAge(maxAge);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Unwraps another wrapper so the comparison is always between HttpCookie objects.
        if(obj instanceof SerializableHttpCookie)
            obj = ((SerializableHttpCookie)obj).getCookie();

        if(!(obj instanceof HttpCookie))
            return false;

        return Objects.equals(this.cookie, obj);
    }

    @Override
    public int hashCode()
    {
        return this.cookie==null ? -1 : this.cookie.hashCode();
    }

    @Override
    public String toString()
    {
        return this.cookie==null ? super.toString() : this.cookie.toString();
    }
}
