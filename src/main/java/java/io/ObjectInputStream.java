package java.io;

import com.dallelor.io.ByteToCharUTF8;
import com.dallelor.reflect.Tools;
import com.dallelor.system.ArrayUtils;

import java.lang.reflect.Array;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ObjectInputStream extends InputStream implements ObjectInput, ObjectStreamConstants {
    
	InputStream in;	        // input stream to use for reading
    DataInputStream dis;	// methods for reading primitives
    int handle;	            // counter for object reference
    int protocolVersion = PROTOCOL_VERSION_2;
    boolean initObject = true;
	Hashtable hashReplace = new Hashtable();
	static Hashtable primitiveClass = new Hashtable(8);
	Object curObj;
	ObjectStreamClass curClassDesc = null;
	ByteToCharUTF8 utf8 = new ByteToCharUTF8();
	int BUFFER_SIZE = 1036;
    byte[] blockBuf;    // buffer for block data
    byte[] nonBlockBuf;
	byte[] curBuf;
	
	int curCnt = 0;
	int curIdx = 0;
	int blockCnt = 0;
	int blockIdx = 0;
	int nonBlockCnt = 0;
	int nonBlockIdx = 0;
	
    boolean curBlockMode = true;
	boolean enableResolve = false;
	boolean subclassOverride = false;
	
	Vector validateObject = null;	
	Stack myStack = new Stack();
	
	int maxNumObject = 10;
	
	BitSet unsharedObject = new BitSet(maxNumObject);
	Object[] retrivedObject = new Object[maxNumObject];
	GetFieldImpl getField;
	
    boolean debug = false;           
	
	
	static {
		primitiveClass.put("void", void.class);
		primitiveClass.put("boolean", boolean.class);
		primitiveClass.put("char", char.class);
		primitiveClass.put("byte", byte.class);
		primitiveClass.put("short", short.class);
		primitiveClass.put("int", int.class);
		primitiveClass.put("long", long.class);
		primitiveClass.put("float", float.class);
		primitiveClass.put("double", double.class);
	}

	/**
	 *  For classes which wish to provide their own stream protocol handling,
	 * an empty constructor is provided to initiate stream.
	 */
	protected ObjectInputStream() throws IOException, StreamCorruptedException {
		// With this set, readObject0 hands every read to readObjectOverride.
		subclassOverride = true;				
	}
	
	/**
	 * Creates an input stream with the specified InputStream.
	 * The stream header containing the magic number and version is
	 * read from the stream and verified.
	 *
	 * @param in input stream to wrap
	 * @exception StreamCorruptedException if the stream header is incorrect
	 * @exception IOException Any of the usual Input/Output related
	 * exceptions
	 */
	public ObjectInputStream(InputStream in) throws IOException, StreamCorruptedException {
		this.in = in;
		dis = new DataInputStream(in);
        blockBuf = new byte[BUFFER_SIZE];
        nonBlockBuf = new byte[BUFFER_SIZE];
        
		// curBuf is null until this switch selects the non-block buffer for the header;
		// resetStream then enters block mode.
		setBlockMode(false);
		readStreamHeader();
		resetStream();
	}
	
	
	/**
	 * Returns the number of bytes available for immediate
	 * reading. Only the data of the current block is counted;
	 * when the stream is not in block data mode, 0 is returned.
	 *
	 * @return the number of bytes available for reading
	 * @exception IOException There are many reasons an
	 * IOException might be thrown including a communication
	 * failure.
	 */

	public int available() throws IOException {	
		int count = 0;
		
		if (curBlockMode) {
			count = curCnt - curIdx;
			// An empty block buffer is refilled only when the next tag is block data; the count is
			// then that block's length.
			if (count == 0) {
				byte b = peek();
				if (b == TC_BLOCKDATA || b == TC_BLOCKDATALONG)
					count = readBlockData();
			}
		}		
		return (count);
	}

	/**
	 * Called to check whether there's at least enough bytes
	 * available before reading in more block data.
	 *
	 * If there's not enough available bytes, readBlockData()
	 * is called in order to fill up the buffer.
	 * If no block data is available, an EOFException is thrown.
	 */
	void checkBuffer(int size) throws IOException {
		if (this.curCnt - this.curIdx < size) {
			// In block mode one refill is tried, appending the next block to the leftover; in
			// non-block mode it loops until size bytes are buffered or readFromStream throws
			// EOFException.
			if (this.curBlockMode)
				this.readBlockData();
			else
				while (this.curCnt - this.curIdx < size)
					this.readFromStream();
		}
	}

	public void close() throws IOException {
		this.in.close();
	}

	/**
	 * Discards a class's serialized fields. The object fields are still read, so their handles
	 * keep the numbering.
	 */
	private void consumeObjectStreamField() throws ClassNotFoundException, IOException {
        if (this.curClassDesc.numField == 0)
            return;
        boolean saved = setBlockMode(false);
		int l = this.curClassDesc.byteCnt;
		byte[] buf = new byte[l];
		this.read(buf, 0, l);				
		l = this.curClassDesc.objCnt;
        
        if (l > 0) {
    		for (int i = 0; i < l; i++){        
    	        myStack.push(this.curClassDesc);
    	        this.readObject0(false);
    	        this.curClassDesc = (ObjectStreamClass) myStack.pop();
			}
		}					
		
		setBlockMode(saved);
    }

    private static native void copyFromByte(Object dest, int destIdx, byte src[], int srcIdx, int len);

	private void decodeArray(boolean unshared) throws ClassNotFoundException, IOException {
		Class clazz;

        ObjectStreamClass local = decodeClassDesc(false);
		curClassDesc = local;        		        		
		int length = readInt();

		clazz = local.clazz;
		Class cType = clazz.getComponentType();
		if (length < 0)
			throw new StreamCorruptedException("Invalid array length " + length);
		curObj = Array.newInstance(cType, length);
        // The array takes its handle before any element is read, so elements can refer back to it.
        updateHandle(curObj, unshared);        

		if (length == 0)
			return;

        Object array = curObj;
		if (cType.isPrimitive()) {			
			// buf stays valid across refills, because neither readBlockData nor readFromStream
			// leaves curBuf on a different array for the current mode.
			byte[] buf = curBuf;
            int size = 1;

            // element size in bytes for the native copy
            if (cType == Byte.TYPE || cType == Boolean.TYPE)
                size = 1;
            else if (cType == Character.TYPE || cType == Short.TYPE)
                size = 2;
            else if (cType == Integer.TYPE || cType == Float.TYPE)
                size = 4;
            else if (cType == Long.TYPE || cType == Double.TYPE)
                size = 8;
                
			int o = 0;
                                    
            do {
                // Only whole elements are copied; a partial element stays buffered and joins the
                // next block's bytes after compaction. For an int array with 10 bytes left, avail
                // is 2, 8 bytes are copied and 2 remain.
                int avail = (curCnt - curIdx) / size;
                
                avail = (avail < length) ? avail : length;
                                    
                copyFromByte(array, o, buf, curIdx, avail);
                curIdx += (avail * size);
                o += avail;
                length -= avail;
                                    
                if (length > 0) {
                    int filled;
                    if (curBlockMode)
                        filled = readBlockData();
                    else
                        filled = readFromStream();
                    if (filled <= 0)
                        throw new StreamCorruptedException("Unexpected end of array data");
    			}
            } while (length > 0);
		} else {			
			for (int i = 0; i < length; i++) {
				Object o = readObject0(false);
				Array.set(array, i, o);
			}
            curObj = array;                
		}
	}

	private Class decodeClass(boolean unshared) throws ClassNotFoundException, IOException {
		curClassDesc = decodeClassDesc(false);		
		Class k = curClassDesc.forClass();
				
		updateHandle(k, unshared);
		return k;
	}
	
	/**
	 * Reads a chain of descriptors, subclass first, linking each to the next through superDesc.
	 * The chain ends at TC_NULL or at a back reference. Returns the first descriptor, or null for
	 * a bare TC_NULL.
	 */
	private ObjectStreamClass decodeClassDesc(boolean unshared) 
            throws ClassNotFoundException, IOException {
		ObjectStreamClass v = null, current = null, prev = null;
		Class clazz;
		boolean first = true;
		byte code = readByte();
		while (code != TC_NULL){
			switch (code) {
			case TC_CLASSDESC:
                current = readClassDescriptor();
                
				// handle - 1 is the most recently assigned handle.
				if (unshared)
					unsharedObject.set(handle - 1);
					
				// WARNING: storing the bytecode version for future use...
				protocolVersion = current.protocolVersion;

                // Resolution runs in block mode so that a resolveClass override reading class
                // annotations sees block data; skipToEndOfBlock then skips whatever remains up to
                // the end marker.
                boolean save = setBlockMode(true);
                try {
					clazz = resolveClass(current);                    
                } catch (ClassNotFoundException e) {
                    // A missing class is fatal only for the first descriptor of a top-level
                    // decode. Superclasses, and descriptors met while skipping, get a null clazz
                    // and their data is consumed instead.
                    if (initObject && first)
                        throw e;

					clazz = null;
				}
				current.clazz = clazz;
				setBlockMode(save);

				try {
					if (!current.findLocalClassDesc()) {
						if (initObject && first)
							throw new InvalidClassException(current.name + " is not Serializable");
					}
				} catch (ClassNotFoundException e) {
					if (initObject && first)
						throw e;
				}

				if (current.clazz != null)
					current.isCompatible();
					
				skipToEndOfBlock();
				
				break;
			case TC_REFERENCE:
				if (first) {                    
					return ((ObjectStreamClass)decodeReference());
				} else {
					// A back reference ends the chain and becomes the superclass of the last
					// descriptor read.
					prev.superDesc = (ObjectStreamClass)decodeReference();
					return v;
				}
			default:
				unexpectedTag(code);
			}
			if (first) {
				v = current;
				first = false;
			} else {
				prev.superDesc = current;                
			}
			prev = current;
			code = readByte();
		}

		return v;
	}

	private Object decodeObject(boolean unshared) throws ClassNotFoundException, IOException {
		Object obj;

		curClassDesc = decodeClassDesc(false);		
		Class clazz = curClassDesc.clazz;		
		ObjectStreamClass local = curClassDesc.localDesc;
		
		int i;		
		// With no local class the object is a plain Object, but the serialized fields are still
		// consumed so the stream stays aligned.
		if (clazz == null) {
			obj = new Object();
			Tools.getStoredClass(0);	// make sure class is init.		
			// Use default Object() (ignore other contructors)
		} else {
			try {
				obj = Tools.allocateClass(clazz);
			} catch (Exception e) {
				throw new ClassNotFoundException(clazz.getName());
			}             
            if (local.noArgNum == -1)
				throw new InvalidClassException(
									Tools.getClassNameFromNum(local.noArgCNum),
									"Missing no-arg Constructor ");
			// The instance is handed to the invoke call as the low 32 bits of Tools.obj2long.
			int[] iO = new int[1];
			iO[0] = (int) (Tools.obj2long(obj) & 0xFFFFFFFF);
			Tools.invoke0(local.noArgCNum, local.noArgNum, iO);
		}
		curObj = obj;	//assign it for readXXX methods..
        
		// Taken before updateHandle so readResolve's result can replace the object in the same
		// slot; later back references then yield the resolved object.
		int sharedHandle = handle;		
		updateHandle(obj, unshared);
		Object[] param = new Object[2];
		param[0] = obj;
		param[1] = this;
        
		if ((curClassDesc.descFlag & SC_EXTERNALIZABLE) != 0) {
            // Under protocol version 2, externalizable data is wrapped in block data and closed by
            // an end marker.
            if (protocolVersion == PROTOCOL_VERSION_2)
                setBlockMode(true);
            
			if (local != null) {
				local.invoke1(param, 3);
				curObj = obj;	//invoke1 assigned to curObj
			}
            
            if (protocolVersion == PROTOCOL_VERSION_2) {
    			setBlockMode(false);
				skipToEndOfBlock();
            }
		} else {
			// myStack may already hold entries from enclosing reads, so only the entries pushed
			// here are counted.
			int stackCnt = myStack.size();
			
			// The chain is pushed subclass first and popped superclass first, matching the order
			// the class data is in.
			while (curClassDesc != null) {
                myStack.push(curClassDesc);
				curClassDesc = curClassDesc.superDesc;
			}
			
			stackCnt = myStack.size() - stackCnt;			
			boolean blockMode;			
			
			for (i = 0 ; i < stackCnt; i++) {		                        
				curClassDesc = (ObjectStreamClass) myStack.pop();
				local = curClassDesc.localDesc;			
                // Only classes with their own write method have block data closed by an end
                // marker; that data is read in block mode and any unread part is skipped.
                blockMode = (curClassDesc.writeObjectNum != -1);
                
                if (blockMode)
                    setBlockMode(true);
                    
				// no local class description: skip the serialized fields
				if (local == null) {					
					consumeObjectStreamField();				
				} else {					
					if (local.readObjectNum != -1) {
						local.invoke1(param, 1);
						curObj = obj;	//invoke1 assigned to curObj
					} else
						defaultReadObject();					
				}
                
    			if (blockMode == true) {
    			    setBlockMode(false);
  				    skipToEndOfBlock();
    			}
  			}
		}

		// invoke readResolve
		if (local != null && local.readResolveNum != -1) {
			obj = local.invoke0(obj, 5);
			retrivedObject[sharedHandle] = obj;
		}
			
		return obj;
	}

	private Object decodeReference() throws IOException {		
		// Wire handles start at baseWireHandle; the difference indexes retrivedObject and must
		// name an object already read.
		int ref = readInt() - baseWireHandle;
		
		if (ref < 0 || ref >= handle) {
			throw
				new StreamCorruptedException("Reference to object never serialized. Handle=" +
						Integer.toHexString(ref + baseWireHandle));
		} 
		
		if (unsharedObject.get(ref)) {
			throw new InvalidObjectException(" cannot read back reference as unshared");
		}
		return retrivedObject[ref];
	}

	String decodeString(boolean unshared) throws IOException {
		String ret = readUTF();     
		updateHandle(ret, unshared);
		return ret;
	}

	// in this method, curObj is only one
	void decodeTag(boolean unshared) throws ClassNotFoundException, 
                                            IOException, 
                                            StreamCorruptedException {
		byte code = readByte();		
        
		switch (code) {
            case TC_OBJECT:
                curObj = decodeObject(unshared);
                break;
            case TC_CLASSDESC:
				// back up readbyte..
				curIdx--;
				curObj = decodeClassDesc(unshared);
                break;
            case TC_ARRAY:
                decodeArray(unshared);
                break;
            case TC_STRING:
                curObj = decodeString(unshared);
                break;
            case TC_CLASS:
                curObj = decodeClass(unshared);
                break;
            case TC_RESET:
    			resetStream();
    			// resetStream leaves block mode, but the tag after the marker is outside block data.
    			setBlockMode(false);
    			decodeTag(unshared);  
                break;
            case TC_REFERENCE:
                curObj = decodeReference();
                break;
            case TC_NULL:
                break;
            case TC_BLOCKDATA:
            case TC_BLOCKDATALONG:
				
				// The tag goes back into the non-block buffer before block mode is entered, so
				// readBlockData finds it there.
				curIdx--;
      			setBlockMode(true);
                readBlockData();                
                break;                

            case TC_ENDBLOCKDATA:        
                setBlockMode(false);
                break;
                                     
            case TC_EXCEPTION:              
                 // The handle table is reset before and after the exception object, so it neither
                 // refers to nor is referred to by the objects around it.
                 resetStream();
                Exception e = (Exception)readObject0(false);
                resetStream();
                throw new WriteAbortedException("Writing aborted by exception " + e.getClass().getName(), e);

            case TC_LONGSTRING :
                throw new StreamCorruptedException ("TINI does not support String longer than 64K");
            
            default:
                unexpectedTag(code);
                break;
        }
	}
	
	public void defaultReadObject() 
        throws ClassNotFoundException, IOException, NotActiveException {
		if (curObj == null || curClassDesc == null) 
			throw new NotActiveException("defaultReadObject");
			
		myStack.push(curObj);
		myStack.push(curClassDesc);				
		curClassDesc.readObjectStreamField(this, curObj);        
		curClassDesc = (ObjectStreamClass) myStack.pop();
		curObj = myStack.pop();
	}

	private void doValidation() throws InvalidObjectException {
		if (validateObject == null)
			return;
		int size = validateObject.size();
		for (int i = 0; i < size; i++){
			ValidateObject v = (ValidateObject) validateObject.elementAt(i);
			v.obj.validateObject();
		}
		// Clearing the list means each callback runs once.
		validateObject.removeAllElements();
	}
	
	
	/**
	 * Returns the previous setting.
	 */
	protected boolean enableResolveObject(boolean enable) throws SecurityException {
		if (enable != enableResolve) {
			enableResolve = enable;
			return !enableResolve;
		}
		return enableResolve;
	}

	/**
	 * Reads the next tag without consuming it and restores the previous mode. -1 stands for end of
	 * stream, which unexpectedTag turns into EOFException.
	 */
	byte peek() throws IOException {
		boolean mode = this.setBlockMode(false);
        
		byte b;
		
		try {
			b = this.readByte();
			curIdx--; 
		} catch (EOFException e) {
			b = -1;
		}
		
		this.setBlockMode(mode);

		return b;
	}


	public int read() throws IOException {
		try {
			checkBuffer(1);
			return curBuf[curIdx++] & 0xff;
		} catch (EOFException e) {
			return -1;
		}
	}


	public int read(byte[] buf, int off, int len) throws IOException {
		int i, j;
		
		if (len == 0) {
			return 0;
		} else if ((i = curCnt - curIdx) > len) {
			System.arraycopy(curBuf, curIdx, buf, off, len);
			curIdx += len;
			return len;
			
		} else {
			System.arraycopy(curBuf, curIdx, buf, off, i);
			curIdx = curCnt;
			off += i;
			len -= i;
		}
		
		j = i;
		// With nothing buffered in block mode and no further block data, the call returns -1
		// rather than 0.
		if (j == 0 && curBlockMode) {
			if (available() == 0) {
				return -1;
			}
		}
		// Block data is read while the stream holds more; outside block mode, where available()
		// is 0, the buffer is filled from the stream until len bytes are read or it ends.
		while (len > 0 && (!curBlockMode || available() > 0)) {
			try {
				checkBuffer(1);
			} catch (EOFException e) {
				if (j != 0)
					return j;
				else 
					return -1;
			}
			i = curCnt - curIdx;
			if (i <= len) {
				// checkBuffer refills only once the buffer is drained, and both refill methods
				// compact to index 0, so the new data always starts at index 0 here.
				System.arraycopy(curBuf, 0, buf, off, i);
				off += i;
				j += i;
				len -= i;
				curIdx = i;				
			} else {
				System.arraycopy(curBuf, 0, buf, off, len);				
				j += len;
				curIdx = len;
				len = 0;
			}
		}
		return j;
	}
	
	// block data only
	int readBlockData() throws IOException {		
		int total;
		byte[] tbuf, nbuf;
		int o = this.curCnt - this.curIdx;

		// reset curBuf, curCnt, curidx
		tbuf = curBuf;
		nbuf = nonBlockBuf;		
		
		// Unread block bytes are moved to the front and the new block is appended after them, so a
		// value split across two blocks can be read whole.
		System.arraycopy(tbuf, this.curIdx, tbuf, 0, o);
		total = o;
		this.curIdx = 0;
		this.curCnt = total;
		
		// The block header sits in the non-block buffer, so the tag and length are read there;
		// tbuf still refers to the block buffer.
		setBlockMode(false);
		
		int len = 0;
		byte b = this.readByte();
		
		if (b == TC_BLOCKDATA) {
			len = this.readUnsignedByte();
		} else if (b == TC_BLOCKDATALONG) {
			len = this.readInt();			
		} else if (b == TC_ENDBLOCKDATA) {
			len = 0;
		} else if (b == TC_RESET) {
			resetStream();
			return readBlockData();
		} else {
			// Puts the tag back so the caller can decode it as an object or marker. EOFException
			// here means no more block data, which read() turns into -1.
			curIdx--;
			throw new EOFException();
		}

		if (len > 0) {
			o = this.curCnt - this.curIdx;
			if (o > len)
				o = len;
            
			if (o > 0) {                
				// Payload bytes already pulled into the non-block buffer are copied first; only
				// the rest is read straight from the underlying stream.
				System.arraycopy(nbuf, this.curIdx, tbuf, total, o);
				total += o;
				this.curIdx += o;
			}
			int remain = len - o;
			int n;
			while (remain > 0 && (n = this.in.read(tbuf, total, remain)) > 0) {
				total += n;
				remain -= n;
			}
			if (remain != 0) {
				throw new StreamCorruptedException(" Unexpected EOF in middle of data block");
			}
		}
		setBlockMode(true);
		// setBlockMode(true) has just zeroed curCnt and curIdx, so the count is set afterwards:
		// the buffer then holds the leftover plus the new block from index 0. The return value is
		// the new block's length, not the total buffered.
		this.curCnt = total;		
		return len;
	}

	
	public boolean readBoolean() throws IOException {
		checkBuffer(1);
		return (curBuf[curIdx++] != 0);
	}

	public byte readByte() throws IOException {
		checkBuffer(1);
		return curBuf[curIdx++];		
	}

	public char readChar() throws IOException {		
		checkBuffer(2);
		char out = (char) ArrayUtils.getShort(curBuf, curIdx);
		curIdx += 2;
		return out;
	}

	protected ObjectStreamClass readClassDescriptor() 
            throws ClassNotFoundException, IOException {
        ObjectStreamClass c = new ObjectStreamClass();
		c.readDescriptor(this);
		return c;
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public GetField readFields() 
            throws ClassNotFoundException, IOException, NotActiveException {		
        if (this.curClassDesc == null || this.curObj == null) {
            String name;
            if (curClassDesc != null)
                name = curClassDesc.getName();
            else
                name = null;
            throw new NotActiveException("GetField error: " + name);
        }
        // Field values are read outside block data; the caller's mode is restored afterwards.
        boolean save = this.setBlockMode(false);
        
        myStack.push(this.curObj);
        myStack.push(this.curClassDesc);
        
		getField = new GetFieldImpl(this.curClassDesc);
		getField.readField(this);
   
        this.curClassDesc = (ObjectStreamClass) myStack.pop();
        this.curObj = myStack.pop();

        this.setBlockMode(save);
    		
		return getField;
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}
	
	
	// Refills the buffer from the underlying stream
	// non-block data only
	int readFromStream() throws IOException {
		byte[] tbuf = curBuf;
		int cnt = curCnt - curIdx;
		// Unread bytes are kept at the front and the stream fills the rest of BUFFER_SIZE. A -1
		// from the stream throws EOFException even when bytes were kept.
		if (cnt > 0) {
			System.arraycopy( tbuf, curIdx, tbuf, 0, cnt);
			curCnt = this.in.read(tbuf, cnt, BUFFER_SIZE - cnt);						
		} else
			curCnt = this.in.read(tbuf, 0, BUFFER_SIZE);

        	if (curCnt != -1)
        		curCnt+=cnt;
					
		if (curCnt == -1) {
			throw new EOFException();
		}			
				
		curIdx = 0;
		return curCnt;
	}


// Block reads until buf is full. To read as much available buffer possible use 
// the method read().

	public void readFully(byte[] buf) throws IOException {
		readFully(buf, 0, buf.length);
	}

	public void readFully(byte[] buf, int off, int len) throws IOException {
		if (len <= 0) {
			return;
		}
		
		int c;
		while (len > 0) {
			c = read(buf, off, len);
			if (c < 0)
				throw new EOFException();
			off += c;
			len -= c;
		}
	}

	public int readInt() throws IOException {
		checkBuffer(4);
		int out = ArrayUtils.getInt(curBuf, curIdx);
		curIdx += 4;
		return out;
	}
	
	public String readLine() throws IOException {
		return dis.readLine();
	}

	public long readLong() throws IOException {
		checkBuffer(8);
		long out = ArrayUtils.getLong(curBuf, curIdx);
		curIdx += 8;
		return out;
	}

public final Object readObject() throws ClassNotFoundException, IOException, OptionalDataException {
		Object obj = readObject0(false);		
		
		doValidation();
		return obj;
	}	

	Object readObject0(boolean unshared) throws ClassNotFoundException, IOException, OptionalDataException {
		Object obj = null;
		// a nested read, such as one in a class's readObject, gives its caller's object back
		Object outerObj = curObj;
		ObjectStreamClass outerClassDesc = curClassDesc;
		curObj = null;

        // need to check handle -> primitive data
        // For cases like when these primitiveData causes the 
        // readObject in user's readObject method to
        // execute past the end of serialized data

		if (curBlockMode) {
			// Unread block bytes mean primitive data comes before any object;
			// OptionalDataException reports how many bytes.
			if (curCnt > curIdx) 
				throw new OptionalDataException(curCnt - curIdx);
		}

		if (subclassOverride)
			return readObjectOverride();

		boolean prevMode = setBlockMode(false);
        
		int i = handle;					// for replacement
		
		decodeTag(unshared);

		obj = curObj;				
		if (enableResolve) {
			obj = resolveObject(obj);
		}
        if (obj != curObj) {
        	// not all object replaced. Some obj previously replaced objects may use the reference of the current object instead. Need to use the new replacement one instead (we have it in retrivedObject[] == obj -> hashtable)
        	for (int j = i; j < handle; j++) {
        	// each handle that holds the original gets the replacement
        		if (retrivedObject[j] == curObj)
        			retrivedObject[j] = obj;
        	}
        }		
		
		setBlockMode(prevMode);
        curObj = outerObj;       // restore the caller's curObj
        curClassDesc = outerClassDesc;
        
		return obj;
	}

	
	protected Object readObjectOverride() 
            throws ClassNotFoundException, IOException, OptionalDataException {
		return null;
	}
	
	public short readShort() throws IOException {
		
		checkBuffer(2);
		short out = ArrayUtils.getShort(curBuf, curIdx);
		curIdx += 2;
		return out;
	}

	protected void readStreamHeader() 
            throws IOException, StreamCorruptedException {
		try {
			short magic = readShort();
			short version = readShort();		
			if (magic != STREAM_MAGIC || version != STREAM_VERSION) {
				throw new 
					StreamCorruptedException("Incompatible Stream MAGIC/VERSION " +
					Integer.toHexString(magic) +
					 Integer.toHexString(version));
			}
		} catch (EOFException e) {
			// A short header is reported as a corrupted stream, not as end of file.
			throw new StreamCorruptedException("EOFException while reading the stream header");
		}		
	}


	public String readUTF() throws IOException	{
		int size = readUnsignedShort();        
		byte[] bbuf = new byte[size];
		readFully(bbuf);
        
		// Each char takes at least one UTF-8 byte, so size chars always suffice; count is the
		// number actually decoded.
		char[] cbuf = new char[size];
        
		int count = utf8.convert(bbuf, 
            0, 
            size, 
            cbuf, 
            0, 
            size);

		String str = new String(cbuf, 0, count);
		return str;
	}
	
	public Object readUnshared() 
            throws ClassNotFoundException, IOException, OptionalDataException {
            
		return readObject0(true);
	}

	public int readUnsignedByte() throws IOException {
		checkBuffer(1);
		return curBuf[curIdx++] & 0xff;		
	}

	public int readUnsignedShort() throws IOException {
		checkBuffer(2);
		int out = ArrayUtils.getShort(curBuf, curIdx) & 0xffff;
		curIdx += 2;
		return out;
	}

	public void registerValidation(ObjectInputValidation obj, int prio) throws InvalidObjectException, NotActiveException {
		int i;
		if (obj == null) throw new InvalidObjectException("null callback");
		ValidateObject valObj = new ValidateObject(obj, prio);
		
		if (validateObject == null) {
			validateObject = new Vector();
			validateObject.addElement(valObj);
			
			return;
		} else {
			int size = validateObject.size();
			
			for (i = 0; i < size; i++) {				
				ValidateObject val = (ValidateObject) validateObject.elementAt(i);
				// The list is kept in descending priority. A new entry goes before the first with
				// equal or lower priority, so the latest of equal priorities runs first: 10, 5
				// plus a new 5 gives 10, new 5, old 5.
				if (val.prio <= prio) {
					validateObject.insertElementAt(valObj, i);					

					break;
				}
			}
			
			if (i == size) {
				validateObject.addElement(valObj);
			}
		}
	}

	/**
	 * Handles restart at 0, so objects read earlier can no longer be referenced; the stream is
	 * left in block mode.
	 */
	void resetStream() throws IOException {				
		maxNumObject = 10;	// restore back to origin default
		unsharedObject = new BitSet(maxNumObject);
		retrivedObject = new Object[maxNumObject];

		hashReplace.clear();
		myStack = new Stack();			
		curObj = null;		
		curClassDesc = null;

		handle = 0;
		setBlockMode(true);
	}

	protected Class resolveClass(ObjectStreamClass osc) throws ClassNotFoundException, IOException {
		String className = osc.getName();
		// Primitive type names cannot be loaded by Class.forName, so they come from
		// primitiveClass.
		Object ret = primitiveClass.get(className);
		if (ret != null)
			return (Class) ret;
			
		return Class.forName(className);		
	}

	protected Object resolveObject(Object obj) throws IOException {
		return obj;
	}

	/**
	 * Swaps between the two buffers and returns the mode in effect before the call. Entering block
	 * mode saves the non-block position and starts with an empty block buffer. Leaving it restores
	 * the saved non-block position, so bytes read ahead outside block data are kept.
	 */
	boolean setBlockMode(boolean state) {		
		if (state == curBlockMode)
			return state;
			
		if (state) {
			nonBlockCnt = curCnt;
			nonBlockIdx = curIdx;
			curBuf = blockBuf;
			curIdx = 0;
			curCnt = 0;
		} else {
			blockCnt = curCnt;
			blockIdx = curIdx;
			curBuf = nonBlockBuf;
			curCnt = nonBlockCnt;
			curIdx = nonBlockIdx;
		}
		
		curBlockMode = state;
		
		return !state;			
	}

	public long skip(long n) throws IOException {
		long lSkip = 0;
		int iSkip;
		
		if (n <= 0)
			return 0;
			
		// The count is split into int chunks. For n = 2^31 + 5, 5 bytes are skipped first, then
		// one round of Integer.MAX_VALUE plus 1.
		iSkip = (int) (n&0x7FFFFFFF);		
		lSkip += skipBytes(iSkip);
		
		// each further 2^31 bytes is Integer.MAX_VALUE and one more
		for (n >>= 31; n > 0; n--){
			iSkip = Integer.MAX_VALUE;
			lSkip += skipBytes(iSkip);	
			lSkip += skipBytes(1);
		}
		
		return lSkip;
	}


	public int skipBytes(int n) throws IOException {
		int totalSkip = 0, skip;
		
		if (n <= 0)
			return 0;
		
		if (curBlockMode == true) {
			int m = n;
			while (m > 0) {
				skip = curCnt - curIdx;				
				skip = (skip <= m) ? skip : m;
				curIdx += skip;
				if (curCnt == curIdx){
					// readBlockData throws EOFException when the next tag is not block data, which
					// ends the skip.
					readBlockData();
				}
				totalSkip += skip;
				m -= skip;			
			}			
		} else {
			// the bytes already buffered go first, then the stream's
			skip = curCnt - curIdx;
			skip = (skip <= n) ? skip : n;
			curIdx += skip;
			// Bytes past the buffer are skipped through dis, which reads in directly.
			totalSkip = skip + dis.skipBytes(n - skip);
		}
		return totalSkip;
	}

	// Reads and discards everything up to the next TC_ENDBLOCKDATA;
	// curObj and curClassDesc are preserved
	private void skipToEndOfBlock() throws ClassNotFoundException, IOException {
		// initObject is false while skipping, so unknown classes in skipped descriptors do not
		// abort the read; it is set back to true afterwards.
		initObject = false;		
		myStack.push(curObj);
		myStack.push(curClassDesc);		
		
		boolean save = curBlockMode; 
		byte tag = peek();
		while (tag != TC_ENDBLOCKDATA) {
			if (tag == TC_BLOCKDATA || tag == TC_BLOCKDATALONG) {
				setBlockMode(true);                
                readBlockData();
				setBlockMode(save);
			} else {
				decodeTag(false);				
			}
            tag = peek();
		}
		readByte();   //consume TC_ENDBLOCKDATA
        
		curClassDesc = (ObjectStreamClass) myStack.pop();
		curObj = myStack.pop();
		initObject = true;
	}
	
	void unexpectedTag(byte tag) throws IOException, StreamCorruptedException {
		if (tag == -1)
			throw new EOFException();
		else
			throw new StreamCorruptedException(
			"Unexpected tag 0x" + Integer.toHexString(tag & 0xFF));
	}

	void updateHandle(Object obj, boolean unshared) {              
		if (this.handle >= maxNumObject) {
			Object[] temp = retrivedObject;
			// The table grows fourfold when full: 10, 40, 160 slots. The BitSet grows on its own.
			maxNumObject <<= 2;        
			retrivedObject = new Object[maxNumObject];
			System.arraycopy(temp, 0, retrivedObject, 0, temp.length);
		}     
		
		retrivedObject[handle] = obj;

		if (unshared) {
			unsharedObject.set(handle);
		}
		handle++;
	}

	class ValidateObject {
		ObjectInputValidation obj;
		int prio;
	
		ValidateObject(ObjectInputValidation obj, int prio) {
			this.obj = obj;
			this.prio = prio;
		}
	}

	public static abstract class GetField {
		public abstract boolean defaulted(String name) throws IllegalArgumentException, IOException;
		public abstract byte get(String name, byte base_value) throws IllegalArgumentException, IOException;
		public abstract char get(String name, char base_value) throws IllegalArgumentException, IOException;
		public abstract double get(String name, double base_value) throws IllegalArgumentException, IOException;
		public abstract float get(String name, float base_value) throws IllegalArgumentException, IOException;
		public abstract int get(String name, int base_value) throws IllegalArgumentException, IOException;
		public abstract long get(String name, long base_value) throws IllegalArgumentException, IOException;
		public abstract Object get(String name, Object base_value) throws IllegalArgumentException, IOException;
		public abstract short get(String name, short base_value) throws IllegalArgumentException, IOException;
		public abstract boolean get(String name, boolean base_value) throws IllegalArgumentException, IOException;
		public abstract ObjectStreamClass getObjectStreamClass();
	}

	public static class GetFieldImpl extends GetField {
		int offset;
		Object[] obj = null;
		byte[] buf = null;

		ObjectStreamClass desc;
		ObjectStreamClass localDesc;
		ObjectStreamField field;

		void checkType(String name, Class type) 
                throws IllegalArgumentException {
			field = desc.getField(name);

			if (field != null) {
				offset = field.getOffset();
			} else {
				if (localDesc.getField(name) == null) {
					throw new IllegalArgumentException("no such field");
				}
				// -1 marks a field known locally but absent from the stream, so get returns
				// base_value; a name in neither throws.
				offset = -1;
			}
		}


		/**
		 * True only for a field known locally but absent from the stream.
		 */
		public boolean defaulted(String name) throws IllegalArgumentException, IOException {			
			if ( localDesc.getField(name) == null) return false;
			else if ( desc.getField(name) == null)  return true;
				
			return false;
		}

		public byte get(String name, byte base_value) 
                throws IllegalArgumentException, IOException {
			checkType(name, byte.class);
			if (offset == -1) return base_value;
				
			return buf[offset];
		}

		public char get(String name, char base_value) 
                throws IllegalArgumentException, IOException {
			checkType(name, char.class);
			if (offset == -1) return base_value;
			return (char) ArrayUtils.getShort(buf, offset);
		}

		public double get(String name, double base_value) 
                throws IllegalArgumentException, IOException {
			checkType(name, double.class);
			if (offset == -1) return base_value;
				
			long l = ArrayUtils.getLong(buf, offset);
			return Double.longBitsToDouble(l);
		}

		public float get(String name, float base_value) 
                throws IllegalArgumentException, IOException {
			checkType(name, float.class);
			if (offset == -1) return base_value;
			
			int l = ArrayUtils.getInt(buf, offset);
			return Float.intBitsToFloat(l);
		}

		public int get(String name, int base_value) 
                throws IllegalArgumentException, IOException {
			checkType(name, int.class);
			if (offset == -1) return base_value;
				
			return ArrayUtils.getInt(buf,offset);
		}

		public long get(String name, long base_value) 
                throws IllegalArgumentException, IOException {
			checkType(name, long.class);
			if (offset == -1) return base_value;
			return ArrayUtils.getLong(buf, offset);
		}

		public Object get(String name, Object base_value) 
                throws IllegalArgumentException, IOException {			
			checkType(name, Tools.getStoredClass(0));
			if (offset == -1) return base_value;
			return obj[offset];
		}

		public short get(String name, short base_value) 
                throws IllegalArgumentException, IOException {
			checkType(name, short.class);
			if (offset == -1) return base_value;
			
			return ArrayUtils.getShort(buf, offset);
		}

		public boolean get(String name, boolean base_value) 
                throws IllegalArgumentException, IOException {
			checkType(name, boolean.class);
			if (offset == -1) return base_value;
				
			return buf[offset] != 0;
		}

		public ObjectStreamClass getObjectStreamClass() {
			return desc;
		}
		
		/**
		 * Primitive bytes come first, then the object fields, in stream order.
		 */
		void readField(ObjectInputStream in) 
                throws ClassNotFoundException, IOException {
			if (buf != null)
				in.readFully(buf, 0, buf.length);
			if (obj != null) {
				int size = obj.length;
				for (int i = 0; i < size; i++) 
					obj[i] = in.readObject0(false);
			}
		}

		GetFieldImpl(ObjectStreamClass d) {
			desc = d;
			localDesc = d.localDesc;
	
			int size = desc.byteCnt;
			if (size > 0) {
				buf = new byte[size];
			}		
			size = desc.objCnt;
			if (size > 0) {
				obj = new Object[size];
			}
		}
    }
}
