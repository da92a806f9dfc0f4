package java.lang;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class StringBuffer
implements Serializable
{
    private static final long serialVersionUID = 3388685877147921107L;

    int count = 0;
    boolean shared = false;
    char value[];

    public StringBuffer()
    {
        value = new char[16];
    }

    public StringBuffer(int i)
    {
        value = new char[i];
    }

    public StringBuffer(String s)
    {
        if (s == null)
            s = "null";
        count = s.count;
        value = new char[count + 16];
        System.arraycopy(s.value, s.offset, value, 0, count);
    }

    public synchronized StringBuffer append(char c)
    {
        if (checkBufferSize(count+1) && shared ==true) defect();
        value[count++] = c;
        return this;
    }

    public StringBuffer append(double d)
    {
        return append(Double.toString(d));
    }

    public StringBuffer append(float f)
    {
        return append(Float.toString(f));
    }

    public StringBuffer append(int i)
    {
        return append(Integer.toString(i));
    }

    public StringBuffer append(long l)
    {
        return append(Long.toString(l));
    }

    public StringBuffer append(Object obj)
    {
        return append(String.valueOf(obj));
    }

    public synchronized StringBuffer append(String s)
    {
        if (s == null)
            s = "null";

        // compute new size
        int newCount = count + s.count;
        if (checkBufferSize(newCount) && shared ==true)  defect();

        System.arraycopy(s.value, s.offset, value, count, s.count);
        count = newCount;
        return this;
    }

    public StringBuffer append(boolean flag)
    {
        return append(((flag) ? "true" : "false"));
    }

    public StringBuffer append(char str[])
    {
        return append(str, 0, str.length);
    }

    public synchronized StringBuffer append(char str[], int offset, int len)
    {
        // compute new size
        int newCount = count + len;
        if (checkBufferSize(newCount) && shared ==true) defect();
        System.arraycopy(str, offset, value, count, len);
        count = newCount;
        return this;
    }

    public int capacity()
    {
        return value.length;
    }

    public synchronized char charAt(int i)
    {
        if (i < 0 || i >= count)
            throw new StringIndexOutOfBoundsException(i);
        else
            return value[i];
    }

    /*
     * If necessary, ensure capacity of internal character buffer to the specified new capacity;
     * otherwise, do nothing. This will create a new buffer and the current content will be copied.
     * Return the status whether the buffer is re-allocated.
     */

    private boolean checkBufferSize(int newCapacity) {
        int oldCapacity = this.value.length;

        if (newCapacity > oldCapacity) {
            int grownCapacity;
            grownCapacity =(oldCapacity+1) << 1;
            if (newCapacity > grownCapacity)  grownCapacity = newCapacity;

            char oldValue[] = this.value;
            this.value = new char[grownCapacity];
            System.arraycopy(oldValue, 0, this.value, 0,
                             this.count);
            // new buffer, reset the flag
            this.shared = false;

            return false;
        } else return true;
    }

    // copies the buffer so it is no longer shared
    private final void defect() {
        char oldValue[] = this.value;
        this.value = new char[oldValue.length];
        System.arraycopy(oldValue, 0, this.value, 0, this.count);
        // new buffer, reset the flag
        this.shared = false;
    }

    public synchronized void ensureCapacity(int i)
    {
        checkBufferSize(i);
    }

    public synchronized void getChars(int srcBegin, int srcEnd, char dst[], int dstBegin)
    {
        if (srcBegin < 0 || srcBegin > count) {
            throw new StringIndexOutOfBoundsException(srcBegin);
        }
        if (srcEnd < 0 || srcEnd > count) {
            throw new StringIndexOutOfBoundsException(srcEnd);
        }
        System.arraycopy(value, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }


    public synchronized StringBuffer insert(int i, char c)
    {
        // compute new size
        int newCount = count + 1;

        if (checkBufferSize(newCount) && shared==true) defect();

        System.arraycopy(value, i, value, i+1, count - i);
        value[i] = c;
        count = newCount;
        return this;
    }

    public StringBuffer insert(int i, double d)
    {
        return insert(i, Double.toString(d));
    }

    public StringBuffer insert(int i, float f)
    {
        return insert(i, Float.toString(f));
    }

    public StringBuffer insert(int i, int j)
    {
        return insert(i, Integer.toString(j));
    }

    public StringBuffer insert(int i, long l)
    {
        return insert(i, Long.toString(l));
    }

    public StringBuffer insert(int i, Object obj)
    {
        return insert(i, String.valueOf(obj));
    }

    public synchronized StringBuffer insert(int i, String s)
    {
        if (i < 0 || i > count) {
            throw new StringIndexOutOfBoundsException();
        }

        // compute new size
        int newCount = count + s.count;

        if (checkBufferSize(newCount) && shared==true) defect();

        System.arraycopy(value, i, value, i + s.count, count - i);
        System.arraycopy(s.value, s.offset, value, i, s.count);
        count = newCount;


        return this;
    }

    public StringBuffer insert(int i, boolean flag)
    {
        return insert(i, (flag) ? "true" : "false");
    }

    public synchronized StringBuffer insert(int i, char str[])
    {
        if (i < 0 || i > count)
            throw new StringIndexOutOfBoundsException();

        // compute new size
        int newCount = count+str.length;

        if (checkBufferSize(newCount) && shared==true) defect();

        System.arraycopy(value, i, value, i+str.length, count-i);
        System.arraycopy(str, 0, value, i, str.length);
        count = newCount;
        return this;
    }

    public int length()
    {
        return count;
    }

    private synchronized void readObject(ObjectInputStream stream)
    throws ClassNotFoundException, IOException
    {
        stream.defaultReadObject();
        shared = false;
    }

    public synchronized StringBuffer reverse()
    {

        if (shared == true) defect();

        for (int i = (count >> 1) - 1; i >= 0; i--) {
            char c = value[i];
            value[i] = value[count - i - 1];
            value[count - i - 1] = c;
        }
        return this;
    }

    public synchronized void setCharAt(int i, char c)
    {

        if (i < 0 || i >= count)
            throw new StringIndexOutOfBoundsException(i);
        else
            {
            if (shared==true) defect();
            value[i] = c;
            }

    }

    public synchronized void setLength(int i)
    {
        if (i < 0)
            throw new StringIndexOutOfBoundsException(i);
        if (checkBufferSize(i)) {
           if ( i > count) {
              if (shared==true) defect();
              // clear new characters by assigning \u0000
              for (int j = count; j < i; j++) value[j] = '\u0000';
           }//zero out new characters
        }
       count = i;
    }

    public String toString()
    {
        return new String(this);
    }
}
