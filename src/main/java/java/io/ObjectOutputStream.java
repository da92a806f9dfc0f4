/*
 * Writes object graphs in the Java serialization stream format to a wrapped OutputStream.
 * Primitive writes fill one of two 1024-byte buffers: the block buffer is drained behind a
 * block-data header, and the non-block buffer is drained raw. setBlockMode switches buffers and
 * flushes the old one first, so bytes stay in order. writeObject0 saves the current object, class
 * and descriptor on a stack, writes a tag and the class descriptor chain, gives each new string,
 * class, array or object a handle in an identity table, and then writes its data, calling class
 * hooks where the descriptor has them. A repeat is written as a reference to its handle, and reset
 * or a failed write clears the table at a marker the reader can follow.
 */
package java.io;

import com.dallelor.io.CharToByteUTF8;
import com.dallelor.reflect.Tools;
import com.dallelor.system.ArrayUtils;

import java.util.Hashtable;
import java.util.Stack;

public class ObjectOutputStream extends OutputStream implements ObjectOutput, ObjectStreamConstants {
    /**
     * Raw destination for buffered bytes; dos wraps the same stream and writes headers and tags
     * directly, bypassing the buffers.
     */
    OutputStream out;
    DataOutputStream dos;
    /**
     * Starts at baseWireHandle and goes up by one per updateHandle call; resetStream puts it back,
     * and useProtocolVersion checks it to detect an empty stream.
     */
    int handle;             // next handle
    /**
     * The object, class and descriptor being written; defaultWriteObject and putFields need them
     * set, and writeObject0 saves and restores all three around each nested write.
     */
    Object curObj = null;
    Class curClass = null;
    ObjectStreamClass curClassDesc = null;
    /**
     * True means curBuf is blockBuf and drains get a block-data header.
     */
    boolean curBlockMode = true;
    int BUFFER_SIZE = 1024;
    byte[] blockBuf;
    byte[] nonBlockBuf;
    /**
     * Aliases whichever of the two buffers matches curBlockMode.
     */
    byte[] curBuf;
    /**
     * Stays within BUFFER_SIZE and drops to zero after each drain.
     */
    int curCnt;             // index of next empty position
    int protocolVersion = PROTOCOL_VERSION_2;
    boolean enableReplace = false;
    /**
     * Set only by the protected no-arg constructor, which leaves out, dos and the buffers null, so
     * writeObject0 must hand everything to writeObjectOverride.
     */
    boolean subclassOverride = false;
    boolean debug = false;
    /**
     * Holds saved status triples from writeObject0 and, during encodeObject, the descriptor chain
     * of the object being written.
     */
    Stack myStack = new Stack();
    /**
     * Set by putFields and written by writeFields; each putFields call replaces it.
     */
    PutFieldImpl putField;
    /**
     * Maps IdentityKey to an Integer handle; hashReplace maps an original object to its
     * replacement, so a later write of the original refers to the replacement's handle.
     */
    Hashtable hashHandle = new Hashtable();
    Hashtable hashReplace = new Hashtable();

    protected ObjectOutputStream() throws IOException, SecurityException {
        subclassOverride = true;
    }

    /**
     * Writes the stream header at once through dos, before any buffered byte, and only then sets
     * the first handle.
     */
    public ObjectOutputStream(OutputStream out) throws IOException {
        this.out = out; 
        dos = new DataOutputStream(out);
        blockBuf = new byte[BUFFER_SIZE];
        nonBlockBuf = new byte[BUFFER_SIZE];
        curBlockMode = true;
        curBuf = blockBuf;
        curCnt = 0;
        writeStreamHeader();
        handle = baseWireHandle;
    }

    /**
     * Hook called in block mode between a class descriptor and its end-of-block tag; the default
     * adds nothing.
     */
    protected void annotateClass(Class cl) throws IOException {
    }
    
    /**
     * Drains first if size more bytes would overflow: with curCnt at 1022 and size 4, the 1022
     * bytes go out and the value is written from index 0.
     */
    void checkBuffer(int size) throws IOException {
	if (this.curCnt + size > BUFFER_SIZE) {
		drain();
	}
    }

    /**
     * Buffered bytes are drained before the underlying stream closes.
     */
    public void close() throws IOException {
	flush();
	out.close();
    }

    /**
     * Copies primitive array elements from index src into buf at offset; callers pass an element
     * count as size and advance their byte index by count times element width.
     */
    private static native void copyToByte(Object array, int src, byte[] buf, int offset, int size);

    /**
     * Writes the current object's fields for the descriptor level being processed; encodeObject
     * calls it for levels without their own writeObject.
     */
    public final void defaultWriteObject() throws IOException {
	if (curObj == null || curClassDesc == null) {
		throw new NotActiveException("defaultWriteObject");
	}
	curClassDesc.writeObjectStreamField(this, curObj);
    }

    protected void drain() 
	throws IOException
    {
        if (curBlockMode) {
            drainBlock(curCnt);
        } else {
            drainNonBlock(curCnt);
        }
    }

    /**
     * The short header carries a one-byte length for sizes below 255, otherwise a long header with
     * an int length: 100 bytes give TC_BLOCKDATA then 100, while 1024 gives TC_BLOCKDATALONG then
     * the int 1024. The header goes straight through dos, then the data from blockBuf index 0.
     */
    void drainBlock(int size) throws IOException {
        if (size == 0) {
            return;
        }
        if (size < 0xFF) {
            dos.writeByte(TC_BLOCKDATA);
            dos.writeByte(size);
        } else {
            dos.writeByte(TC_BLOCKDATALONG);
            dos.writeInt(size);
        }
        out.write(blockBuf, 0, size);
        curCnt = 0;
    }

    /**
     * Non-block bytes go out without any header.
     */
    void drainNonBlock(int size) throws IOException {
	if (size == 0) {
		return;
	}
        out.write(nonBlockBuf, 0, size);
        curCnt = 0;
    }

    /**
     * Returns the previous setting, so a caller can restore it.
     */
    protected boolean enableReplaceObject(boolean enable)
        throws SecurityException
    {
        if (enable == enableReplace) {
            return enable;
        }
        enableReplace = enable;
        return !enable;
    }

    /**
     * Writes the array tag, its class descriptor and a handle, then the int length, then the
     * elements.
     */
    private void encodeArray() throws IOException {
        Object obj = curObj;
        encodeTag(TC_ARRAY);
        encodeClassDesc();
        // The handle is registered before the elements, so an element that refers back to this
        // array is written as a reference.
        updateHandle(obj);

        // array length
        int length = (int)Tools.array_set(obj, 0, Tools.ARRAY_GET_LENGTH, 0, null, 0);
        Class cType = curClass.getComponentType();
        
        writeInt(length);

        int size = 0;
        // A zero length writes nothing after the count.
        if (length > 0) {
            if (cType.isPrimitive()) {
                if (cType == Byte.TYPE || cType == Boolean.TYPE) {
                    size = 1;
                } else if (cType == Character.TYPE || cType == Short.TYPE) {
                    size = 2;
                } else if (cType == Integer.TYPE || cType == Float.TYPE) {
                    size = 4;
                } else if (cType == Long.TYPE || cType == Double.TYPE) {
                    size = 8;
                }
                // Primitive elements are copied in chunks: first as many as fit after curCnt, then
                // whole buffers, then the rest left buffered. For an int array of 600 with curCnt
                // 100: 231 elements fill the buffer, one drain; one full chunk of 256 is drained;
                // the last 113 stay buffered, so curCnt ends at 452.
                int perBuffer = BUFFER_SIZE / size;
                byte[] local = curBuf;
                int index = curCnt;
                int n = (BUFFER_SIZE-index)/size;
                if (n>length) n = length;
                copyToByte(obj, 0,local,index,n);
                index += n*size;
                if (n<length) {
                    if (curBlockMode) {
                        drainBlock(index);
                    } else {
                        drainNonBlock(index);
                    }
                    int m = n;
                    n = length-n;
                    // Runs once per whole buffer of elements left; n / perBuffer full chunks.
                    for (int j=n/perBuffer-1;j>=0;j--) {
                        copyToByte(obj, m,local,0,perBuffer);
                        if (curBlockMode) {
                            drainBlock(BUFFER_SIZE);
                        } else {
                            drainNonBlock(BUFFER_SIZE);
                        }
                        m += perBuffer;
                    }
                    // The remaining elements, fewer than one buffer, stay in the buffer for the
                    // next write or drain.
                    int j = length-m;
                    if (j>0) {
                        copyToByte(obj, m,local,0,j);
                        index = j*size;
                    } else {
                        index = 0;
                    }
                }
                curCnt = index;
            } else {
                // Object elements are written one by one as shared writes, so a repeated element
                // becomes a reference.
                for (int i = 0; i < length; i++) {
                    // element as object handle
                    long objChild = Tools.array_set(obj, i, Tools.ARRAY_GET_INT, 0, null, 0);
                    writeObject0(Tools.long2obj(objChild),false);
                }
            }            
        }
    }

    /**
     * A class with no stream descriptor throws before any tag is written.
     */
    private void encodeClass() throws IOException, NotSerializableException {
        isClassSerializable();
        encodeTag(TC_CLASS);
        encodeClassDesc();

        updateHandle(curClass);
    }

    /**
     * Walks from the current descriptor up through superDesc. Each level not yet seen is written
     * in full: tag, descriptor, annotations in block mode, end marker. At the first level found in
     * the handle table, isRepeated writes a reference and the walk stops without TC_NULL;
     * otherwise TC_NULL follows the topmost level. For B extending an already written A, B is
     * written in full followed by a reference to A.
     */
    private void encodeClassDesc() throws IOException {
        ObjectStreamClass desc = curClassDesc; 
        do {
            if (isRepeated(desc)) {
                return;
            }
            encodeTag(TC_CLASSDESC);
            // Protocol 2 goes through the overridable writeClassDescriptor; protocol 1 calls the
            // descriptor directly.
            if (protocolVersion == PROTOCOL_VERSION_2) {
                writeClassDescriptor(desc);
            } else {
                desc.writeDescriptor(this);
            }
            // Annotations go into block data, and the caller's mode is restored before the end
            // marker.
            boolean oldBlock = setBlockMode(true);
            annotateClass(desc.forClass());
            setBlockMode(oldBlock);
            encodeTag(TC_ENDBLOCKDATA);
            desc = desc.superDesc;
        } while (desc != null);
        encodeTag(TC_NULL);
    }

    /**
     * Called from writeObject0's catch block with the IOException that stopped the write.
     */
    private void encodeException(Throwable e) throws IOException {
        // State is cleared before and after the exception object, so neither it nor anything after
        // it refers to handles written earlier. Data already buffered is written first.
        drain();
        resetStream();
        // The marker and the exception are written outside block data and reach the stream
        // before the table is cleared again.
        setBlockMode(false);
        encodeTag(TC_EXCEPTION);
        curObj = e;
        // The exception is looked up like any object; if it has no descriptor, writeObject0 turns
        // the failure into a StreamCorruptedException.
        curClass = curObj.getClass();
        isClassSerializable();
        encodeObject();
        drain();
        resetStream();
    }

    /**
     * Writes the object tag, its class descriptor chain and a new handle, then the object's data.
     */
    private void encodeObject() throws IOException, NotSerializableException {
        Object obj = curObj;
        encodeTag(TC_OBJECT);
        encodeClassDesc();
        updateHandle(obj);

        // writeObject(), externalizable
        Object[] args = new Object[2];
        args[0] = obj;
        args[1] = this;
        // Externalizable data is passed to the descriptor's invoke1 with selector 2; protocol 2
        // wraps it in block data closed by TC_ENDBLOCKDATA, while protocol 1 writes it unwrapped.
        if ((curClassDesc.descFlag & SC_EXTERNALIZABLE) != 0) {
            if (protocolVersion == PROTOCOL_VERSION_1) {
                curClassDesc.invoke1(args, 2);
            } else {
                setBlockMode(true);
                curClassDesc.invoke1(args, 2);
                drain();
                setBlockMode(false);
                encodeTag(TC_ENDBLOCKDATA);
            }
        } else {
            // stack the class hierarchy so superclass data is written first
            int base = myStack.size();
            do {
                myStack.push(curClassDesc);
                curClassDesc = curClassDesc.superDesc;
            } while (curClassDesc != null);
            int i = myStack.size();
            while (i > base) {
                curClassDesc = (ObjectStreamClass)myStack.pop();
                i--;
                // A level with its own writeObject gets its data in block mode closed by an end
                // marker; other levels use defaultWriteObject in the current non-block mode.
                if (curClassDesc.writeObjectNum != -1) {
                    setBlockMode(true);
                    curClassDesc.invoke1(args, 0);
                    drain();
                    setBlockMode(false);
                    encodeTag(TC_ENDBLOCKDATA);
                } else {
                    defaultWriteObject();
                }
                // Keeps curObj on this object for the next class; nested writes already give it
                // back.
                curObj = obj;
            }
        }
    }
    
    /**
     * The handle is written as an int after the reference tag.
     */
    private void encodeReference(int handle) throws IOException {
        encodeTag(TC_REFERENCE);
        writeInt(handle);
    }
    
    /**
     * The handle is assigned before the UTF bytes, matching the order in which a reader registers
     * the string.
     */
    void encodeString(String s) throws IOException {
        encodeTag(TC_STRING);
        updateHandle(s);
        writeUTF(s);
    }

    private void encodeTag(byte tag) throws IOException {
        writeByte(tag);
    }

    public void flush() throws IOException {
        drain();
        out.flush();
    }

    /**
     * Sets curClassDesc as a side effect; a null lookup throws with the class name.
     */
    private void isClassSerializable() throws NotSerializableException {
        curClassDesc = ObjectStreamClass.lookup(curClass);
        if (curClassDesc == null) {       
            throw new NotSerializableException(curClass.getName());
        }
    }

    boolean isRepeated(Object obj) throws IOException {
        // An object that was replaced earlier is first mapped to its replacement, whose handle is
        // then looked up.
        Object known = hashReplace.get(new IdentityKey(obj));
        if (known != null) {
            obj = known;
        }
        // Objects are keyed by identity, not by equals, so equal but distinct objects each get
        // their own handle.
        known = hashHandle.get(new IdentityKey(obj));
        if (known == null) {
            return false;
        }
        encodeReference(((Integer)known).intValue());
        return true;
    }

    /**
     * Handles null, repeats (unless unshared), strings, classes and class descriptors, and returns
     * true when it has written something. A false result leaves the object to the caller's array
     * or object encoding. Unshared only skips the repeat lookup; the object still gets a handle.
     */
    private boolean isSpecialCases(Object o, boolean unshared) 
	    throws IOException, NotSerializableException {
        // null
        if (o == null) {
            encodeTag(TC_NULL);
            return true;
        }
        if (!unshared && isRepeated(o)) {
            return true;
        }
        if (o instanceof String) {
            encodeString((String)o);
        } else if (o instanceof Class) {
            curClass = (Class)o;
            encodeClass();
        } else if (o instanceof ObjectStreamClass) {
            curClassDesc = (ObjectStreamClass) o;
            encodeClassDesc();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each call sizes a new PutFieldImpl from the current descriptor and replaces any earlier one.
     */
    public PutField putFields() throws IOException {
        if (curClassDesc == null || curObj == null) {
            throw new NotActiveException("PutField error: " + (curClassDesc == null ? null : curClassDesc.getName()));
        }
        putField = new PutFieldImpl(curClassDesc);
        return putField;
    }

    /**
     * Default replacement hook; called only when enableReplace is set.
     */
    protected Object replaceObject(Object obj) throws IOException {
        return obj;
    }
    
    /**
     * Not allowed during an object write, where curObj is set.
     */
    public void reset() throws IOException {
	if (curObj != null) {
		throw new IOException("Illegal call to reset");
	}
        drain();
        // The reset marker goes straight to the stream, outside block data, before the handle
        // table is cleared, so a reader clears its own table at the same point.
        dos.writeByte(TC_RESET);
        resetStream();
    }

    /**
     * Clears handles, replacements, the stack and the current state, and returns to block mode
     * with an empty buffer. Any bytes still buffered are dropped, so callers drain first.
     */
    void resetStream() throws IOException {
        hashHandle.clear();
        hashReplace.clear();
        myStack = new Stack();
        curBlockMode = true;
        curBuf = blockBuf;
        curCnt = 0;
        curObj = null;
        curClass = null;
        curClassDesc = null;
        handle = baseWireHandle;
    }

    /**
     * Pops in the reverse of saveStatus's push order.
     */
    void restoreStatus() {
        curClassDesc = (ObjectStreamClass)myStack.pop();
        curClass = (Class)myStack.pop();
        curObj = myStack.pop();
    }

    void saveStatus() {
        myStack.push(curObj);
        myStack.push(curClass);
        myStack.push(curClassDesc);
    }

    /**
     * Drains the old mode's buffer before switching, so earlier bytes are written first, and
     * returns the previous mode. In non-block mode, setBlockMode(true) writes the pending bytes
     * raw and returns false.
     */
    boolean setBlockMode(boolean newMode) throws IOException {
        if (newMode == curBlockMode) {
            return newMode;
        }
        if (newMode) {
            drainNonBlock(curCnt);
            curBuf = blockBuf;
        } else {
            drainBlock(curCnt);
            curBuf = nonBlockBuf;
        }
        curCnt = 0;
        curBlockMode = newMode;
        return !newMode;
    }

    /**
     * The current value goes to obj before the increment, so the first object gets baseWireHandle
     * and the next one gets baseWireHandle + 1.
     */
    void updateHandle(Object obj) {
        hashHandle.put(new IdentityKey(obj), new Integer(handle));
        handle++;
    }

    /**
     * Allowed only while no handle has been assigned.
     */
    public void useProtocolVersion(int version) throws IOException {
        if (handle != baseWireHandle) {
            throw new IllegalStateException(" stream non-empty");
        }
        switch (version) {
            case PROTOCOL_VERSION_1:
                protocolVersion = PROTOCOL_VERSION_1;
                return;
            case PROTOCOL_VERSION_2:
                protocolVersion = PROTOCOL_VERSION_2;
                return;
            default:
                throw new IllegalArgumentException("unknown version:" + version);
        }
    }

    public void write(int data) throws IOException {
        checkBuffer(1);
        curBuf[curCnt++] = (byte)data;
    }

    public void write(byte[] buf) throws IOException {
        write(buf,0,buf.length);
    }

    /**
     * Input that fits strictly in the free space is copied. Otherwise, in block mode, the free
     * space is filled and drained, whole buffers are drained, and the tail stays buffered: with
     * curCnt 1000 and len 2100, 24 bytes fill a drain, two 1024-byte drains follow, and curCnt
     * ends at 28. In non-block mode the buffer is drained and the input goes straight to out.
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        if (len<=0) {
                return;
        }
        int size = BUFFER_SIZE-curCnt;
        byte[] local = curBuf;
        if (size>len) {
            System.arraycopy(buf,off,local,curCnt,len);
            curCnt += len;
        } else {
            int index = 0;
            if (curBlockMode) {
                System.arraycopy(buf,off,local,curCnt,size);
                curCnt += size;
                int leftBytes = len-size;
                index += size;
                drainBlock(curCnt);
                while (leftBytes > 0) {
                        int unit;
                        if (BUFFER_SIZE<=leftBytes) {
                                unit = BUFFER_SIZE;
                        } else {
                                unit = leftBytes;
                        }
                        System.arraycopy(buf,off+index,local,0,unit);
                        if (unit==BUFFER_SIZE) {
                            drainBlock(BUFFER_SIZE);
                        } else {
                            curCnt = unit;
                        }
                        index += unit;
                        leftBytes -= unit;
                }
            } else {
                drainNonBlock(curCnt);
                out.write(buf, off, len);
            }
        }
        
    }

    public void writeBoolean(boolean data) throws IOException {
        checkBuffer(1);
        curBuf[curCnt++] = (byte)(data?1:0);
    }

    public void writeByte(int data) throws IOException {
        checkBuffer(1);
        curBuf[curCnt++] = (byte)data;
    }

    public void writeBytes(String s) throws IOException {
        // Each char is written as its low byte.
        byte[] buf = new byte[s.length()];
        s.getBytes(0, buf.length, buf, 0);
        write(buf, 0, buf.length);
    }
    
    public void writeChar(int data) throws IOException {
        checkBuffer(2);
        ArrayUtils.setShort(curBuf,curCnt, (short)data);
        curCnt += 2;
    }

    /**
     * Each char is written high byte first.
     */
    public void writeChars(String s) throws IOException {
	int sz = s.length();
        byte[] buf = new byte[sz*2];
	int off = 0;
	for (int i = 0; i < sz;) {
		char ch = s.charAt(i++);
		buf[off++] = (byte)(ch >> 8);
		buf[off++] = (byte)ch;
	}
        write(buf, 0, buf.length);
    }

    /**
     * Overridable hook used by encodeClassDesc under protocol 2.
     */
    protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
        desc.writeDescriptor(this);
    }

    public void writeDouble(double data) throws IOException {
        checkBuffer(8);
        ArrayUtils.setLong(curBuf, curCnt, Double.doubleToLongBits(data));
        curCnt += 8;
    }

    /**
     * Requires putFields first; the fields are written outside block data, and the previous mode
     * is restored afterwards.
     */
    public void writeFields() throws IOException {
        if (putField == null) {
            throw new NotActiveException("writeFields");
        }
        boolean oldBlock = setBlockMode(false);
        putField.write(this);
        setBlockMode(oldBlock);
    }

    public void writeFloat(float data) throws IOException {
        checkBuffer(4);
        ArrayUtils.setInt(curBuf, curCnt, Float.floatToIntBits(data));
        curCnt += 4;
    }

    public void writeInt(int data) throws IOException {
        checkBuffer(4);
        ArrayUtils.setInt(curBuf, curCnt, data);
        curCnt += 4;
    }

    public void writeLong(long data) throws IOException {
        checkBuffer(8);
        ArrayUtils.setLong(curBuf,curCnt, data);
        curCnt += 8;
    }

    public final void writeObject(Object obj) throws IOException {
        writeObject0(obj, false);
    }

    /**
     * Writes one object, choosing among special cases, writeReplace, replaceObject, arrays and
     * ordinary objects.
     */
    void writeObject0(Object obj, boolean unshared) throws IOException {
        // With the subclass constructor no buffers exist, so everything goes to
        // writeObjectOverride.
        if (subclassOverride) {
            writeObjectOverride(obj);
            return;
        }
	IOException ioe = null;

        // A nested write, such as one in a class's writeObject, gives its caller's state back.
        saveStatus();
        boolean oldBlock = false;
        try {
            // Object structure is written outside block data; the caller's mode is restored on
            // return.
            oldBlock = setBlockMode(false);
            if (!isSpecialCases(obj, unshared)) {
                curObj = obj;
                curClass = obj.getClass();
                isClassSerializable();
                // writeReplace
                if (curClassDesc.writeReplaceNum != -1) {
                    // The descriptor's invoke0 with selector 4 returns the replacement. If that is
                    // null, a string, a class or already written, it is written as such, and the
                    // method returns early after restoring state.
                    obj = curClassDesc.invoke0(obj, 4);
                    if (isSpecialCases(obj, unshared)) {
                        restoreStatus();
                        setBlockMode(oldBlock);
                        return;
                    }
                    curClass = obj.getClass();
                    isClassSerializable();
                }
                // enableReplaceObject
                if (enableReplace) {
                    obj = replaceObject(obj);
                }
                // curObj still holds the original here, so this catches replacements from
                // writeReplace and from replaceObject alike. The original-to-replacement pair is
                // recorded unless the replacement is null, which isSpecialCases then writes as
                // TC_NULL.
                if (obj != curObj) {
                    if (obj != null) {
                        hashReplace.put(new IdentityKey(curObj), obj);
                    }
                    curObj = obj;
                    if (isSpecialCases(obj, unshared)) {
                        restoreStatus();
                        setBlockMode(oldBlock);
                        return;
                    }
                    curClass = curObj.getClass();
                    isClassSerializable();
                }
                // Arrays get element encoding; anything else goes through the descriptor chain.
                if (curClass.isArray()) {
                    encodeArray();
                } else {
                    encodeObject();
                }
            }
        } catch (IOException e) {
            // The failure is recorded in the stream and then rethrown; if recording it fails too,
            // a StreamCorruptedException carries that second message.
            try {
                encodeException(e);
		ioe = e;
            } catch (IOException e1) {
                throw new StreamCorruptedException(e1.getMessage());
            }
        }
        if (ioe != null) {
            throw ioe;
        }
        restoreStatus();
        setBlockMode(oldBlock);
    }


    /**
     * Default override hook; writes nothing.
     */
    protected void writeObjectOverride(Object obj) throws NotActiveException, IOException {
    }

    public void writeShort(int data) throws IOException {
        checkBuffer(2);
        ArrayUtils.setShort(curBuf, curCnt, (short)data);
        curCnt += 2;
    }

    /**
     * The magic number and version go directly through dos and are flushed, ahead of any buffered
     * data.
     */
    protected void writeStreamHeader() throws IOException {
        dos.writeShort(STREAM_MAGIC);
        dos.writeShort(STREAM_VERSION);
        out.flush();
    }

    /**
     * Writes a two-byte length prefix, the UTF-8 byte count cast to short, followed by the encoded
     * bytes.
     */
    public void writeUTF(String str) throws IOException {
        int len = str.length();
        int utflen = CharToByteUTF8.getStringToUTF8Length(str,0,len);
        byte[] local = curBuf;

        checkBuffer(2);
        ArrayUtils.setShort(local, curCnt, (short)utflen);
        curCnt += 2;

	// An empty string writes only the zero prefix.
	if (len == 0) {
		return;
	}

        int count = 0;
        // Fit string
        if (utflen < BUFFER_SIZE-curCnt) {
            count = CharToByteUTF8.convertStringToUTF8(str,0,local,curCnt,len);
            curCnt += count;
            return;
        }
        // Split string
        int offset = 0;
        while (len > 0) {
            // Each pass drains first, so the encoder writes from index 0. For 3000 encoded bytes,
            // passes of 256 chars run until the remaining count fits in the buffer; the last pass
            // then encodes every char left.
            drain();
            int n;
	    if (utflen > BUFFER_SIZE) {
		// For long strings a quarter of the buffer size in chars is encoded per pass, since each
		// char takes at most three bytes in the encoding used and so fits in the freshly drained
		// buffer.
		n = BUFFER_SIZE>>2;
	    } else {
		n = len;
	    }
            count = CharToByteUTF8.convertStringToUTF8(str,offset,local,0,n);
            curCnt = count;
            utflen -= count;
            offset += n;
            len -= n;
        }
    }

    /**
     * Skips the repeat lookup, so obj is written in full even if it appeared before.
     */
    public void writeUnshared(Object obj) throws IOException {
        writeObject0(obj,true);
    }

    /**
     * Holds field values until write: primitive values in a byte array and references in an object
     * array, each at the offset the descriptor gives for that field.
     */
    static class PutFieldImpl extends PutField{
        Object[] obj = null;
        byte[] buf = null;
        ObjectStreamClass desc;
        int offset;
        ObjectStreamField field;
        
        /**
         * Rejects an unknown field or a primitive-type mismatch; an object class is accepted for
         * any non-primitive field, and null is accepted for any field found. The offset is kept
         * for the put that follows.
         */
        void checkType(String name, Class cl) throws IllegalArgumentException {
            field = desc.getField(name);
            if (field == null || cl != null && (field.primitive != cl.isPrimitive() || (field.primitive && cl != field.type) || (cl.isPrimitive() && field.type != cl))) {
                throw new IllegalArgumentException("No such field: " + name + " of type " + (cl == null ? null : cl.getName()));
            }
	    offset = field.getOffset();
        }

        public void put(String name, byte b) throws IllegalArgumentException {
            checkType(name,Byte.TYPE);
            buf[offset] = b;
        }

        public void put(String name, char c) throws IllegalArgumentException {
            checkType(name, Character.TYPE);
            ArrayUtils.setShort(buf, offset, (short)c);
        }

        public void put(String name, double d) throws IllegalArgumentException {
            checkType(name, Double.TYPE);
            ArrayUtils.setLong(buf, offset, Double.doubleToLongBits(d));
        }

        public void put(String name, float f) throws IllegalArgumentException {
            checkType(name, Float.TYPE);
            ArrayUtils.setInt(buf, offset, Float.floatToIntBits(f));
        }

        public void put(String name, int i) throws IllegalArgumentException {
            checkType(name, Integer.TYPE);
            ArrayUtils.setInt(buf, offset, i);
        }

        public void put(String name, long l) throws IllegalArgumentException {
            checkType(name, Long.TYPE);
            ArrayUtils.setLong(buf, offset, l);
        }

        public void put(String name, Object o) throws IllegalArgumentException {
	    if (o == null) {
		    checkType(name,null);
	    } else {
		    checkType(name,o.getClass());
	    }
            obj[offset] = o;
        }

        public void put(String name, short s) throws IllegalArgumentException {
            checkType(name, Short.TYPE);
            ArrayUtils.setShort(buf, offset, s);
        }

        public void put(String name, boolean z) throws IllegalArgumentException {
            checkType(name, Boolean.TYPE);
            buf[offset] = (byte)(z ? 1 : 0);
        }

        /**
         * The primitive bytes are written first as one run, then each reference in order as a
         * shared write, so repeats become references.
         */
        public void write(ObjectOutput stream) throws IOException {
            ObjectOutputStream objectStream = (ObjectOutputStream) stream;
            if (buf != null) {
                stream.write(buf,0,buf.length);
            }
            if (obj != null) {
                int size = obj.length;
                for (int n = 0; n < size; n++) {
                    objectStream.writeObject0(obj[n], false);
                }
            }
        }

        /**
         * Arrays are allocated only for positive counts; a null array is skipped by write.
         */
        PutFieldImpl(ObjectStreamClass desc) {
            this.desc = desc;
            int n = desc.byteCnt;
            if (n > 0) {
                buf = new byte[n];
            }
            n = desc.objCnt;
            if (n > 0) {
                obj = new Object[n];
            }
        }
    }
    
    /**
     * A table key that matches only the same object, whatever its equals or identity hash code.
     * The key holds the object, so a written object is not collected and its hash code reused.
     */
    static class IdentityKey {
        Object obj;

        IdentityKey(Object obj) {
            this.obj = obj;
        }

        /**
         * Identity hash, matching equals, which compares references.
         */
        public int hashCode() {
            return System.identityHashCode(obj);
        }

        public boolean equals(Object o) {
            return (o instanceof IdentityKey) && ((IdentityKey)o).obj == obj;
        }
    }

    /**
     * One put per field type, plus write, which sends the collected values to the stream.
     */
    public abstract static class PutField {
        public abstract void put(String name, byte b);
        public abstract void put(String name, char c);
        public abstract void put(String name, double d);
        public abstract void put(String name, float f);
        public abstract void put(String name, int i);
        public abstract void put(String name, long l);
        public abstract void put(String name, Object o);
        public abstract void put(String name, short s);
        public abstract void put(String name, boolean z);
        public abstract void write(ObjectOutput out) throws IOException;
    }
}
