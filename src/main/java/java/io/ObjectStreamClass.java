package java.io;

import com.dallelor.reflect.Tools;
import com.dallelor.system.ArrayUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Describes a class in the serialization stream: its name, serialVersionUID, flags and fields.
 * Local descriptors come from lookup and know the class's VM numbers for its fields and for the
 * methods that serialization calls; stream descriptors come from readDescriptor and are linked to
 * the local one through localDesc.
 */
public class ObjectStreamClass
{
    /**
     * Shared empty list, the fields of every descriptor until setFields replaces them.
     */
    public static final ObjectStreamField[] NO_FIELDS = new ObjectStreamField[0];

    // One descriptor per class, so the output stream can refer back to a descriptor by identity.
    // Created on first use: String's class initialisation reaches this class through NO_FIELDS.
    private static Hashtable cache;

    String name;
    Class clazz;
    ObjectStreamClass superDesc;
    ObjectStreamClass localDesc;
    /**
     * Changed only on a stream descriptor of an Externalizable class, from its SC_BLOCK_DATA bit.
     */
    int protocolVersion = ObjectStreamConstants.PROTOCOL_VERSION_2;
    /**
     * SC_SERIALIZABLE or SC_EXTERNALIZABLE, plus SC_WRITE_METHOD when the class has writeObject.
     */
    int descFlag;
    int numField;
    int byteCnt;            // bytes of the primitive field values
    int objCnt;             // number of reference fields

    // VM method numbers, -1 when the class has no such method
    int writeObjectNum = -1;
    int readObjectNum = -1;
    int readResolveNum = -1;
    int writeReplaceNum = -1;
    // class and method number of the no-arg constructor run on a new object
    int noArgCNum = -1;
    int noArgNum = -1;

    /**
     * Stays 0 when the class declares no serialVersionUID or it cannot be read.
     */
    private long suid;
    /**
     * VM class number; -1 on a stream descriptor.
     */
    private int classNum = -1;
    // writeReplace and readResolve may be inherited, so their declaring classes are kept
    private int writeReplaceCNum = -1;
    private int readResolveCNum = -1;
    private ObjectStreamField[] fields = NO_FIELDS;
    // on a local descriptor, the field of the class behind each entry of fields
    private Field[] reflFields;

    ObjectStreamClass() {
    }

    /**
     * Returns the descriptor of a class, or null when the class is neither Serializable nor an
     * array.
     */
    public static ObjectStreamClass lookup(Class cl) {
        // The cache test and insert share one lock, so every caller gets the same descriptor for a
        // class.
        synchronized (ObjectStreamClass.class) {
            if (cache == null) {
                cache = new Hashtable();
            }
            ObjectStreamClass desc = (ObjectStreamClass) cache.get(cl);
            if (desc != null) {
                return desc;
            }
            int cnum = Tools.getClassNumberFromClass(cl);
            boolean ext = Tools.isInterfaceAssignableFrom(Tools.externalizableClassNum, cnum);
            // Arrays are accepted without either interface.
            if (!ext && !cl.isArray() && !Tools.isInterfaceAssignableFrom(Tools.serializableClassNum, cnum)) {
                return null;
            }
            desc = new ObjectStreamClass();
            desc.name = cl.getName();
            desc.clazz = cl;
            desc.classNum = cnum;
            desc.localDesc = desc;
            desc.descFlag = ext ? ObjectStreamConstants.SC_EXTERNALIZABLE : ObjectStreamConstants.SC_SERIALIZABLE;
            // Cached before initLocal, so a lookup of this class during initLocal returns this
            // descriptor instead of building a second one.
            cache.put(cl, desc);
            // An array's descriptor keeps NO_FIELDS, suid 0 and no method numbers.
            if (!cl.isArray()) {
                desc.initLocal(ext);
            }
            return desc;
        }
    }

    /**
     * Fills a local descriptor from the VM's view of its class.
     */
    private void initLocal(boolean ext) {
        int f = Tools.findFieldByName(classNum, "serialVersionUID");
        if (f >= 0) {
            try {
                suid = Tools.getFieldClass(classNum, f).getLong(null);
            } catch (IllegalAccessException e) {
            }
        }

        // A non-null serialPersistentFields replaces the default field list.
        f = Tools.findFieldByName(classNum, "serialPersistentFields");
        ObjectStreamField[] list = null;
        if (f >= 0) {
            try {
                list = (ObjectStreamField[]) Tools.getFieldClass(classNum, f).get(null);
            } catch (IllegalAccessException e) {
            }
        }
        if (list == null) {
            // the non-static, non-transient fields
            int n = Tools.getFieldCount(classNum);
            ObjectStreamField[] all = new ObjectStreamField[n];
            int cnt = 0;
            for (int i = 0; i < n; i++) {
                if ((Tools.getFieldClass(classNum, i).getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    all[cnt++] = new ObjectStreamField(classNum, i);
                }
            }
            list = new ObjectStreamField[cnt];
            System.arraycopy(all, 0, list, 0, cnt);
        }
        // Sorting comes before reflFields is built, so reflFields[i] belongs to the sorted
        // fields[i].
        setFields(list);
        reflFields = new Field[numField];
        for (int i = 0; i < numField; i++) {
            int fnum = fields[i].fieldNum;
            // An entry built from a name has no field number and is looked up by name.
            if (fnum < 0) {
                fnum = Tools.findFieldByName(classNum, fields[i].name);
            }
            // a serialPersistentFields name may have no field in the class
            reflFields[i] = (fnum < 0) ? null : Tools.getFieldClass(classNum, fnum);
        }

        // Looked up in this class only; the loop below climbs the superclasses for writeReplace
        // and readResolve.
        writeObjectNum = findMethod(classNum, "writeObject", "(Ljava/io/ObjectOutputStream;)V");
        readObjectNum = findMethod(classNum, "readObject", "(Ljava/io/ObjectInputStream;)V");
        if (writeObjectNum != -1) {
            descFlag |= ObjectStreamConstants.SC_WRITE_METHOD;
        }
        // The first class up the chain that has the method wins; its class number goes with it,
        // since the call needs the declaring class.
        for (int c = classNum; c != -1; c = Tools.getSuperclassNumber(c)) {
            if (writeReplaceNum == -1) {
                writeReplaceCNum = c;
                writeReplaceNum = findMethod(c, "writeReplace", "()Ljava/lang/Object;");
            }
            if (readResolveNum == -1) {
                readResolveCNum = c;
                readResolveNum = findMethod(c, "readResolve", "()Ljava/lang/Object;");
            }
        }

        // Serializable runs the no-arg constructor of its first non-serializable superclass,
        // Externalizable its own.
        noArgCNum = classNum;
        // For C extends B extends A where only B implements Serializable, C and B are passed over
        // and A's constructor is used.
        while (!ext && Tools.isInterfaceAssignableFrom(Tools.serializableClassNum, noArgCNum)) {
            noArgCNum = Tools.getSuperclassNumber(noArgCNum);
        }
        // -1 when that class has no no-arg constructor.
        noArgNum = findMethod(noArgCNum, "<init>", "()V");

        int snum = Tools.getSuperclassNumber(classNum);
        if (snum != -1) {
            // superDesc stays null when the superclass is neither Serializable nor an array.
            superDesc = lookup(Tools.getStoredClass(snum));
        }
    }

    /**
     * Index among cnum's own methods that matches both name and full descriptor, or -1.
     */
    private static int findMethod(int cnum, String mname, String sig) {
        int n = Tools.getMethodCount(cnum);
        for (int m = 0; m < n; m++) {
            if (mname.equals(Tools.getMethodName(cnum, m)) && sig.equals(Tools.getFullMethodDescriptor(cnum, m))) {
                return m;
            }
        }
        return -1;
    }

    /**
     * Sorts the fields (primitives first, then by name) and gives each its offset: a byte offset
     * into the primitive values, or an index into the reference values.
     */
    private void setFields(ObjectStreamField[] list) {
        // Insertion sort by compareTo, which leaves entries that compare equal in their order.
        for (int i = 1; i < list.length; i++) {
            ObjectStreamField osf = list[i];
            int j = i;
            for (; j > 0 && list[j - 1].compareTo(osf) > 0; j--) {
                list[j] = list[j - 1];
            }
            list[j] = osf;
        }
        fields = list;
        numField = list.length;
        byteCnt = 0;
        objCnt = 0;
        // Primitives sort first, so the first numField - objCnt entries are primitive. With int a,
        // byte b, long d and an Object c: a 0, b 4, d 5, byteCnt 13, c index 0, objCnt 1.
        for (int i = 0; i < numField; i++) {
            if (list[i].isPrimitive()) {
                list[i].setOffset(byteCnt);
                byteCnt += sizeOf(list[i].typeCode);
            } else {
                list[i].setOffset(objCnt++);
            }
        }
    }

    private static int sizeOf(char typeCode) {
        switch (typeCode) {
            case 'B':
            case 'Z':
                return 1;
            case 'C':
            case 'S':
                return 2;
            case 'I':
            case 'F':
                return 4;
            default:
                // Covers J and D; only primitive type codes reach here.
                return 8;
        }
    }

    public Class forClass() {
        return clazz;
    }

    public String getName() {
        return name;
    }

    public ObjectStreamField getField(String fname) {
        for (int i = 0; i < numField; i++) {
            if (fields[i].name.equals(fname)) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Writes the class name, serialVersionUID, flags and fields. The caller writes TC_CLASSDESC
     * before, and the annotation and superclass chain after.
     */
    void writeDescriptor(ObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeLong(suid);
        // The descriptor's handle is assigned before the type strings below take theirs, at the
        // same point as in readDescriptor, so both sides number handles alike.
        out.updateHandle(this);
        int flags = descFlag;
        // Protocol 2 writes externalizable data in blocks.
        if ((flags & ObjectStreamConstants.SC_EXTERNALIZABLE) != 0 && out.protocolVersion == ObjectStreamConstants.PROTOCOL_VERSION_2) {
            // Protocol 1 streams leave the bit clear.
            flags |= ObjectStreamConstants.SC_BLOCK_DATA;
        }
        out.writeByte(flags);
        out.writeShort(numField);
        for (int i = 0; i < numField; i++) {
            out.writeByte(fields[i].typeCode);
            out.writeUTF(fields[i].name);
            if (!fields[i].isPrimitive()) {
                // The type string goes as an object, so a repeated one can be a back-reference.
                out.writeObject0(fields[i].typeString, false);
            }
        }
    }

    /**
     * Reads what writeDescriptor writes.
     */
    void readDescriptor(ObjectInputStream in) throws IOException, ClassNotFoundException {
        name = in.readUTF();
        suid = in.readLong();
        in.updateHandle(this, false);
        descFlag = in.readUnsignedByte();
        int n = in.readShort();
        ObjectStreamField[] list = new ObjectStreamField[n];
        for (int i = 0; i < n; i++) {
            char code = (char) in.readUnsignedByte();
            String fname = in.readUTF();
            String typeString = null;
            // Only reference types carry a type string, matching writeDescriptor's isPrimitive
            // test.
            if (code == 'L' || code == '[') {
                typeString = (String) in.readObject0(false);
            }
            list[i] = new ObjectStreamField(fname, code, typeString);
        }
        // Sorting the same way as the writer gives the same order and offsets.
        setFields(list);
        if ((descFlag & ObjectStreamConstants.SC_WRITE_METHOD) != 0) {
            // On a stream descriptor this marks that the stream holds writeObject data rather than
            // naming a method.
            writeObjectNum = 0;
        }
        // Only an Externalizable class's data depends on SC_BLOCK_DATA; others keep the default.
        if ((descFlag & ObjectStreamConstants.SC_EXTERNALIZABLE) != 0) {
            protocolVersion = ((descFlag & ObjectStreamConstants.SC_BLOCK_DATA) != 0) ? ObjectStreamConstants.PROTOCOL_VERSION_2 : ObjectStreamConstants.PROTOCOL_VERSION_1;
        }
    }

    boolean findLocalClassDesc() throws ClassNotFoundException {
        localDesc = (clazz == null) ? null : lookup(clazz);
        return localDesc != null;
    }

    /**
     * Throws when the local class has another serialVersionUID or is of the other kind
     * (Serializable or Externalizable) than the stream's class.
     */
    void isCompatible() throws InvalidClassException {
        // Nothing to compare without a local class, or for an array.
        if (localDesc == null || clazz.isArray()) {
            return;
        }
        if (localDesc.suid != suid) {
            throw new InvalidClassException(name, "local class incompatible: stream classdesc serialVersionUID = " + suid + ", local class serialVersionUID = " + localDesc.suid);
        }
        // Only the kind bits are compared; SC_WRITE_METHOD and SC_BLOCK_DATA may differ.
        int kind = ObjectStreamConstants.SC_SERIALIZABLE | ObjectStreamConstants.SC_EXTERNALIZABLE;
        if ((localDesc.descFlag & kind) != (descFlag & kind)) {
            throw new InvalidClassException(name, "Serializable is incompatible with Externalizable");
        }
    }

    private static int ref(Object o) {
        // Tools.invoke0 takes int words, so the reference is narrowed to an int.
        return (int) Tools.obj2long(o);
    }

    /**
     * Calls writeReplace (4) or readResolve (5) on the object and returns its result.
     */
    Object invoke0(Object obj, int idx) {
        int[] args = new int[1];
        args[0] = ref(obj);
        // Any other idx runs readResolve.
        if (idx == 4) {
            return Tools.long2obj(Tools.invoke0(writeReplaceCNum, writeReplaceNum, args));
        }
        return Tools.long2obj(Tools.invoke0(readResolveCNum, readResolveNum, args));
    }

    /**
     * Calls writeObject (0), readObject (1), writeExternal (2) or readExternal (3) with
     * args {object, stream}.
     */
    void invoke1(Object[] args, int idx) throws IOException {
        switch (idx) {
            case 2:
                ((Externalizable) args[0]).writeExternal((ObjectOutput) args[1]);
                return;
            case 3:
                try {
                    ((Externalizable) args[0]).readExternal((ObjectInput) args[1]);
                } catch (ClassNotFoundException e) {
                    // invoke1 declares only IOException, so the missing class is reported as
                    // InvalidClassException.
                    throw new InvalidClassException(e.getMessage());
                }
                return;
            default:
                int[] words = new int[2];
                words[0] = ref(args[0]);
                words[1] = ref(args[1]);
                // Runs on classNum, so it is meant for a local descriptor.
                Tools.invoke0(classNum, idx == 0 ? writeObjectNum : readObjectNum, words);
        }
    }

    /**
     * Writes the default field data of obj, outside block mode: the primitive values packed
     * big-endian at their offsets, then each reference field. A field that the class does not
     * have is written as its type's default value.
     */
    void writeObjectStreamField(ObjectOutputStream out, Object obj) throws IOException {
        // Default field data is written raw, outside blocks; the earlier mode is set back after.
        boolean oldBlock = out.setBlockMode(false);
        try {
            // A skipped field leaves its bytes zero, so an absent int goes out as 00 00 00 00, the
            // value 0.
            byte[] buf = new byte[byteCnt];
            for (int i = 0; i < numField - objCnt; i++) {
                Field f = reflFields[i];
                if (f == null) {
                    continue;
                }
                int off = fields[i].offset;
                switch (fields[i].typeCode) {
                    case 'B':
                        buf[off] = f.getByte(obj);
                        break;
                    case 'Z':
                        buf[off] = (byte) (f.getBoolean(obj) ? 1 : 0);
                        break;
                    case 'C':
                        // A char goes out as its 16 bits, big-endian.
                        ArrayUtils.setShort(buf, off, (short) f.getChar(obj));
                        break;
                    case 'S':
                        ArrayUtils.setShort(buf, off, f.getShort(obj));
                        break;
                    case 'I':
                        ArrayUtils.setInt(buf, off, f.getInt(obj));
                        break;
                    case 'F':
                        ArrayUtils.setInt(buf, off, Float.floatToIntBits(f.getFloat(obj)));
                        break;
                    case 'J':
                        ArrayUtils.setLong(buf, off, f.getLong(obj));
                        break;
                    case 'D':
                        ArrayUtils.setLong(buf, off, Double.doubleToLongBits(f.getDouble(obj)));
                        break;
                }
            }
            out.write(buf, 0, byteCnt);
            // each nested writeObject0 gives the stream's current object, class and descriptor back
            for (int i = numField - objCnt; i < numField; i++) {
                // References follow in sorted order; an absent field goes out as null.
                out.writeObject0((reflFields[i] == null) ? null : reflFields[i].get(obj), false);
            }
        } catch (IllegalAccessException e) {
            throw new InvalidClassException(name, e.getMessage());
        }
        out.setBlockMode(oldBlock);
    }

    /**
     * Reads the default field data that writeObjectStreamField writes and stores each value whose
     * field the local class has with the same name and type code.
     */
    void readObjectStreamField(ObjectInputStream in, Object obj) throws IOException, ClassNotFoundException {
        boolean oldBlock = in.setBlockMode(false);
        byte[] buf = new byte[byteCnt];
        // All primitive bytes and references are read before any field is set, so fields the local
        // class lacks are still consumed.
        in.readFully(buf, 0, byteCnt);
        Object[] refs = new Object[objCnt];
        for (int i = 0; i < objCnt; i++) {
            refs[i] = in.readObject0(false);
        }
        try {
            for (int i = 0; i < numField; i++) {
                Field f = (localDesc == null) ? null : localDesc.localField(fields[i]);
                if (f == null) {
                    continue;
                }
                int off = fields[i].offset;
                switch (fields[i].typeCode) {
                    case 'B':
                        f.setByte(obj, buf[off]);
                        break;
                    case 'Z':
                        f.setBoolean(obj, buf[off] != 0);
                        break;
                    case 'C':
                        f.setChar(obj, (char) ArrayUtils.getShort(buf, off));
                        break;
                    case 'S':
                        f.setShort(obj, ArrayUtils.getShort(buf, off));
                        break;
                    case 'I':
                        f.setInt(obj, ArrayUtils.getInt(buf, off));
                        break;
                    case 'F':
                        f.setFloat(obj, Float.intBitsToFloat(ArrayUtils.getInt(buf, off)));
                        break;
                    case 'J':
                        f.setLong(obj, ArrayUtils.getLong(buf, off));
                        break;
                    case 'D':
                        f.setDouble(obj, Double.longBitsToDouble(ArrayUtils.getLong(buf, off)));
                        break;
                    default:
                        // For a reference, offset is the index into refs.
                        f.set(obj, refs[off]);
                }
            }
        } catch (IllegalAccessException e) {
            throw new InvalidClassException(name, e.getMessage());
        }
        in.setBlockMode(oldBlock);
    }

    /**
     * The local field with the name and type code of a stream field, or null.
     */
    private Field localField(ObjectStreamField osf) {
        for (int i = 0; i < numField; i++) {
            if (fields[i].name.equals(osf.name)) {
                // The same name with another type code gives null, so the value is dropped rather
                // than set with the wrong type.
                return fields[i].typeCode == osf.typeCode ? reflFields[i] : null;
            }
        }
        return null;
    }
}
