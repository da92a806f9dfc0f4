/*
 * Describes one serializable field by name, Class, one-letter type code and, for arrays and
 * objects, a descriptor string that uses '/' separators. A field is built in one of three ways:
 * from a class and field number looked up through Tools, from a name with a code and a descriptor,
 * or from a name and a Class. The first constructor relies on getTypeString to unpack a packed
 * 32-bit type number into a descriptor. compareTo puts primitives before references and then
 * orders by name.
 */
package java.io;

import com.dallelor.reflect.Tools;

public class ObjectStreamField implements java.lang.Comparable
{
    String name; // name of the field
    Class  type; // type of the field
    char typeCode; // type code for the field 

	String typeString;
    boolean unshared=false; // whether the field is unshared

    int offset; // The offset of the field within the class 

    int fieldNum=-1;
    boolean primitive=false;  // is the field primitive or object

	/**
	 * Every array or object field built by the name-and-code constructor gets this class as its
	 * type, because that constructor has no Class to resolve.
	 */
	static Class objectClass=Tools.getStoredClass(0);
	
	private static final int MAX_CLASS_TYPE=10;
	private static final int MAX_PRIMITIVE_TYPE=8; 
	/**
	 * classChar and classType are parallel arrays: the code at index x belongs to the primitive
	 * class at the same index, and getTypeString indexes classChar with the low four flag bits.
	 */
	static char[] classChar={'Z','C','F','D','B','S','I','J'};

    static Class[] classType={boolean.class,char.class,float.class,double.class,byte.class,
		short.class,int.class,long.class};


    ObjectStreamField(int classNum,int fieldNum)
    {
        this.fieldNum=fieldNum;

        name=Tools.getFieldName(classNum,fieldNum);

        int typeNum=Tools.getFieldType(classNum,fieldNum);

		typeString=getTypeString(typeNum);

		typeCode=typeString.charAt(0);

		// If the type string is just 1 in length, then we have a primitive type
      	if (typeString.length()==1)
		{
			primitive=true;
			for(int x=0;x<MAX_PRIMITIVE_TYPE;x++)
			{
				if (typeCode==classChar[x])
				{
					type=classType[x];
					break;
				}
			}
			// Primitive fields keep no descriptor, so getTypeString returns null for them and
			// toString prints the type code instead.
			typeString=null;
		}
		else
		{
			// Check to see if this is an object
			if (typeCode=='L')
				type=Tools.getStoredClass(typeNum&0xFFFF);
			else
			{
				// Class is an array class 
				try
				{
					// Array descriptors are resolved by name before their dots are turned into
					// slashes, and a failed lookup becomes an IllegalArgumentException.
					type=Class.forName(typeString);
				}
				catch(ClassNotFoundException e)
				{
					throw new IllegalArgumentException(" ClassNotFound: "+typeString);
				}
			}
			// Make sure that we convert class names to use '/' instead of '.'
			typeString=typeString.replace('.','/');
		}
    }
  
    ObjectStreamField(String paramName,char paramCode,String typeName)
    {
        name=paramName;

		typeCode=paramCode;
        
		typeString=typeName;

		// Any code other than 'L' or '[' must be one of the eight primitive letters, or the loop
		// falls through to the exception.
		if (typeCode!='L'&&typeCode!='[')
        {
            primitive=true;

            for(int x=0;x<MAX_PRIMITIVE_TYPE;x++)
                if (typeCode==classChar[x])
                {
                    type=classType[x];
                    return;
                }
            throw new IllegalArgumentException("Unknown typeCode"+typeCode);
        }

        // We have an array or object type

        type=objectClass;
    }

    public ObjectStreamField(String paramName,Class paramType)
    {
        this(paramName,paramType,false);
    }
    
    public ObjectStreamField(String paramName,Class paramType,boolean unshared)
    {
        name=paramName;

        type=paramType;

        this.unshared=unshared;

        // Create type code

        if (type.isPrimitive())
        {
            primitive=true;

            for(int x=0;x<MAX_PRIMITIVE_TYPE;x++)
            {
                if (type==classType[x])
                {
                    typeCode=classChar[x]; 
                    break;
                }
            }
        }
        else
        {
            StringBuffer sb=new StringBuffer();
            
            if (type.isArray())
            {
                typeCode='[';
                sb.append(type.getName());
            }
            else
            {
                typeCode='L';
                sb.append('L');
                // The object descriptor is 'L', the class name Tools reports for the class's
                // number, then ';'. Array names come from Class.getName, which already has
                // descriptor form.
                int classNum=Tools.getClassNumberFromClass(type);
                sb.append(Tools.getClassNameFromNum(classNum));
                sb.append(';');
            }         
            typeString=sb.toString().replace('.','/');
        }
    }

    public int compareTo(Object obj)
    {
        ObjectStreamField osf=(ObjectStreamField)obj;

        // Primitive fields sort before reference fields, and names break ties within each group,
        // so int b comes before Object a.
        boolean primitive=isPrimitive();
     
        if (primitive!=osf.isPrimitive())
            return (primitive?-1:1);
     
        return name.compareTo(osf.getName());
    }

    public String getName()
    {
        return name;
    }

    public int getOffset()
    {
        return offset;
    }

    public Class getType()
    {
        return type;
    }

    public char getTypeCode()
    {
        return typeCode;
    }

    public String getTypeString()
    {
		return typeString;
    }

   // Return the type string for a 32 bit type
    static String getTypeString(int typeNum) 
    {
        // The low 16 bits are a class number, bit 23 marks a primitive, bits 20 to 22 give the
        // array depth and bits 16 to 19 index classChar. Flags 0xA3, for example, give depth 2 and
        // classChar[3], so the result is "[[D". A reference type instead adds 'L', the class name
        // and ';' after the brackets.
        int clazzNum=typeNum&0xFFFF;
        int flags=typeNum>>16&0xFF;
        boolean isPrimitive = (flags&0x80) != 0;
        int arrayFlags=flags&0x70;

        StringBuffer sb=new StringBuffer();

        for(int x=arrayFlags>>4;x>0;x--)
            sb.append('[');

        if (isPrimitive)
        {
            // This is a primitive
            sb.append(classChar[flags&0x0F]);
        }
        else
        {
            sb.append('L');
            sb.append(Tools.getClassNameFromNum(clazzNum));
            sb.append(';');            
        }
        return(sb.toString());
    }

    public boolean isPrimitive()
    {
        return primitive;
    }

    public boolean isUnshared()
    {
        return unshared;
    }

    protected void setOffset(int off)
    {
        offset=off;
    }

    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        if (primitive)
            sb.append(typeCode);
        else
            sb.append(typeString);
     
        sb.append(' ');
     
        sb.append(name);
        
        return sb.toString();
    }
}
