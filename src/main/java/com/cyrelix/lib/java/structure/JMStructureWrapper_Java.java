/*
 * Serializes objects implementing IJMStreamReadWrite to and from a binary stream and JSON by
 * reflection, with separate layouts for JMDate, JMVector and JMTable. For any other object,
 * getValueFields picks its public instance fields that are not final or transient, getClassType
 * sorts each field into a FieldType, and writeField/readField or the JSON branches convert the
 * value according to that type. Binary output for such objects is a field count followed by pairs
 * of a name and a length-prefixed block, which lets read skip names it cannot match. onConstruct
 * must have run for a class before write can leave out fields equal to that class's freshly
 * constructed defaults, which are kept in static maps shared by every wrapper instance.
 */
package com.cyrelix.lib.java.structure;

import com.cyrelix.lib.core.JMBase64;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.io.IJMStreamReadWrite;
import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWrapper;
import com.cyrelix.lib.core.io.IJMStreamWriter;
import com.cyrelix.lib.core.structure.JMStructure;
import com.cyrelix.lib.core.structure.util.JMDate;
import com.cyrelix.lib.core.structure.util.JMTable;
import com.cyrelix.lib.core.structure.util.JMUUID;
import com.cyrelix.lib.core.structure.util.JMVector;
import com.cyrelix.lib.java.io.JMStreamReader;
import com.cyrelix.lib.java.io.JMStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class JMStructureWrapper_Java implements IJMStreamWrapper
{
	/**
	 * Has an empty body, so the many log(...) calls below build their message strings but output
	 * nothing.
	 */
	static void log(String str)
	{
	}
	
	/**
	 * The argument order is the reverse of Class.isAssignableFrom: the result is true when `to` is
	 * the same class as `from` or a subtype of it. For example, (Integer.class, Number.class)
	 * evaluates Number.class.isAssignableFrom(Integer.class) and returns true. A null on either
	 * side returns false.
	 */
	@Override
	public boolean isAssignableFrom(Class<?> to, Class<?> from)
	{
		if(to == null || from == null)
			return false;
		return from.isAssignableFrom(to);
	}
	/**
	 * checks whether valid Field <br>
	 * eg, => not a $this Field and not final
	 */
	public static boolean isValueField(Field field)
	{
		// Names starting with "this$" are the synthetic enclosing-instance references of inner
		// classes. The checks that follow keep only public instance fields that are neither final
		// nor transient. Any field rejected here is never written, converted to JSON or read back.
		if(field.getName().startsWith("this$"))
			return false;
		if(Modifier.isFinal(field.getModifiers()))
			return false;
		if(Modifier.isStatic(field.getModifiers()))
			return false;
		if(Modifier.isTransient(field.getModifiers()))
			return false;
		if(!Modifier.isPublic(field.getModifiers()))
			return false;
		
		return true;
	}
	/**
	 * Returns true as soon as one prefix matches. An empty array returns false, which is why
	 * fromJSON tests for an empty prefix list before calling this.
	 */
	private static boolean startsWithAny(String name, String[] prefix)
	{
		for(String pre : prefix)
			if(name.startsWith(pre))
				return true;
		return false;
	}
	/**
	 * A null prefix disables the name filter, and the lookup goes through getFields.
	 */
	public static JMVector<Field> getValueFields(IJMStreamReadWrite object)
	{
		return getValueFields(object, null);
	}
	public static JMVector<Field> getValueFields(IJMStreamReadWrite object, String[] prefix)
	{
		return getValueFields(object, prefix, false);
	}
	/**
	 * isDeclaration picks getDeclaredFields, which returns only the fields declared by the
	 * object's own class at any access level, or getFields, which returns public fields including
	 * inherited ones. isValueField later drops non-public fields, so declaration mode yields only
	 * the class's own public fields.
	 */
	public static JMVector<Field> getValueFields(IJMStreamReadWrite object, String[] prefix, boolean isDeclaration)
	{
		JMVector<Field> ret = new JMVector<Field>();
		Field[] fields;
		
		if(isDeclaration)
			fields = object.getClass().getDeclaredFields();
		else
			fields = object.getClass().getFields();
		int length = fields.length;
		for(int iCount = 0; iCount < length; iCount++)
		{
			Field field = fields[iCount];
			log("JMStructure getValueFields "+field.getName()+" prefix:"+prefix);
			// checks prefix
			boolean fieldOK = true;
			// A null or empty prefix array accepts every name. Otherwise at least one prefix must
			// match the start of the field name.
			if(prefix != null && prefix.length > 0)
			{
				fieldOK = false;
				for(String pre :  prefix)
					if(field.getName().startsWith(pre))
						fieldOK = true;
			}
			
			
			try
			{
				// Fields holding null are left out, so write, toJSON and getSerializedString only
				// ever see fields that currently have a value. A reflective failure in field.get
				// is rethrown as IllegalStateException naming the field and the object.
				if(fieldOK)
					if(isValueField(field))
						if(field.get(object)!= null)
						{
							log("JMStructure add to getValueFields "+field.getName()+" prefix:"+prefix);
							ret.add(field);
						}
			}
			catch(Throwable e)
			{
				throw new IllegalStateException("invalid field: " + field.getName() + " object: "+object, e);
			}
		}
		return ret;
	}
	
	
	/**
	 * The classification used by every per-field switch in this class. Unknown covers anything
	 * else, such as float, char, a boxed Integer or a String[]. Each of those ends in an
	 * "Unsupported type" IOException in the binary and JSON paths.
	 */
	private static enum FieldType
	{
		Unknown,
		ebool,
		ebyte,
		ei16,
		ei32,
		ei64,
		edouble,
		eString,
		eIJMStreamReadWrite,
		eenum,
		ebytearray,
		eintarray,
		elongarray
	}
	
	private static Class<?> getClassFromField(Field field)
	{
		return field.getType();
	}
	private static FieldType getFieldType(Field field)
	{
		return getClassType(getClassFromField(field));
	}
	/**
	 * The order of the checks matters. An enum that also implements IJMStreamReadWrite is
	 * classified as eIJMStreamReadWrite, so it goes through its own read/write rather than being
	 * stored by name.
	 */
	private static FieldType getClassType(Class<?> type)
	{
		FieldType ret = FieldType.Unknown;
		
		if(IJMStreamReadWrite.class.isAssignableFrom(type))
			ret = FieldType.eIJMStreamReadWrite;
		else if(String.class.isAssignableFrom(type))
			ret = FieldType.eString;
		else if(type.isEnum()||Enum.class.isAssignableFrom(type))
			ret = FieldType.eenum;
		else if(type.isPrimitive())
		{
			if(type.equals(boolean.class))		ret = FieldType.ebool;
			else if(type.equals(byte.class))	ret = FieldType.ebyte;
			else if(type.equals(short.class))	ret = FieldType.ei16;
			else if(type.equals(int.class))		ret = FieldType.ei32;
			else if(type.equals(long.class))	ret = FieldType.ei64;
			else if(type.equals(double.class))	ret = FieldType.edouble;
		}
		else if(type.isArray())
		{
			Class<?> componentType = type.getComponentType();
			// Only arrays of byte, int and long are recognised. Arrays of other primitives, and
			// all object arrays, stay Unknown.
			if(componentType.isPrimitive())
			{
				if(componentType.equals(byte.class))	ret = FieldType.ebytearray;
				else if(componentType.equals(int.class))	ret = FieldType.eintarray;
				else if(componentType.equals(long.class))	ret = FieldType.elongarray;
			}
		}
		
		return ret;
	}
	
	/**
	 * Encodes a single field value into a private buffer and then writes that buffer to stream
	 * with its length. This lets a reader skip the whole field without understanding its type. A
	 * null object, field or stream throws IllegalArgumentException before anything is written.
	 */
	public static void writeField(final IJMStreamReadWrite object, final Field field, final IJMStreamWriter stream) throws IllegalStateException, IOException
	{
		if(object == null)
			throw new IllegalArgumentException("Object is null");
		if(field == null)
			throw new IllegalArgumentException("Field is null");
		if(stream == null)
			throw new IllegalArgumentException("Stream is null");
		
		try
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			JMStreamWriter writer = new JMStreamWriter(outStream);
			
			switch(getFieldType(field))
			{
			case ebool:		writer.writeBoolean	(field.getBoolean		(object));	break;
			case ebyte:		writer.writeByte	(field.getByte			(object));	break;
			case ei16:		writer.writeShort	(field.getShort			(object));	break;
			case ei32:		writer.writeInt		(field.getInt			(object));	break;
			case ei64:		writer.writeLong	(field.getLong			(object));	break;
			case edouble:	writer.writeDouble	(field.getDouble		(object));	break;
			case eString:	writer.writeUTF		((String)field.get		(object));	break;
			// The nested object writes itself into the same buffer, so its entire encoding becomes
			// part of this one field's block.
			case eIJMStreamReadWrite:	((IJMStreamReadWrite)field.get(object)).write(writer);	break;
			case eenum:			
				writer.writeUTF(	((Enum)field.get	(object)).name());	
				break;
			case ebytearray: 		writer.writeBytesWithLen(((byte[])field.get		(object)));	break;
			// An int array is written as its count followed by each element. For example, {7, 9}
			// becomes 2, 7, 9. The long array case uses the same layout with long elements.
			case eintarray:
			{
				final int[] array = ((int[])field.get	(object));
				writer.writeInt(array.length);
				for(int iCount = 0; iCount < array.length; iCount++)
					writer.writeInt(array[iCount]);
			}
			break;
			case elongarray:
			{
				final long[] array = ((long[])field.get	(object));
				writer.writeInt(array.length);
				for(int iCount = 0; iCount < array.length; iCount++)
					writer.writeLong(array[iCount]);
			}
			break;
			
			// An Unknown type fails before anything reaches stream, because the buffer is only
			// copied to stream after the switch.
			default:
				throw new IOException("Unsupported type!! " + getClassFromField(field) + ", " + field.getName());
			}
			
			// The writer is flushed before the bytes are taken, so nothing it still holds is
			// missing from the block or from its length.
			writer.flush();
			stream.writeBytesWithLen(outStream.toByteArray());
			writer.close();
			outStream.close();
		}
		catch(IOException e)
		{
			// IOExceptions pass through unchanged. Any other failure, such as reflective access or
			// a cast, is wrapped together with the field description at the next catch.
			throw e;
		}
		catch(Throwable e)
		{
			throw new IllegalStateException("Field " + field, e);
		}
	}
	
	/**
	 * Mirrors writeField. The whole block is read first, and the value is decoded from a reader
	 * over that block only. A decoding that uses fewer bytes than were written therefore still
	 * leaves the outer stream at the next field name.
	 */
	public static void readField(final IJMStreamReadWrite object, final Field field, final IJMStreamReader stream) throws IllegalStateException, IOException
	{
		if(object == null)
			throw new IllegalArgumentException("Object is null");
		if(field == null)
			throw new IllegalArgumentException("Field is null");
		if(stream == null)
			throw new IllegalArgumentException("Stream is null");
		try
		{
			byte[] byteArray = stream.readBytesWithLen();
			ByteArrayInputStream instream = new ByteArrayInputStream(byteArray);
			JMStreamReader reader = new JMStreamReader(instream);
			
			log("readField "+object.getClass().getSimpleName()+": "+ getFieldType(field) +" "+field.getName());
			switch(getFieldType(field))
			{
			case ebool:
				field.setBoolean	(object, reader.readBoolean());	
				log("readField boolean "+object.getClass().getSimpleName()+": "+ getFieldType(field) +" "+field.getName()+" "+field.getBoolean(object));
				break;
			case ebyte:		field.setByte	(object,		reader.readByte());		break;
			case ei16:		field.setShort	(object,		reader.readShort());	break;
			case ei32:		field.setInt	(object,		reader.readInt());		break;
			case ei64:		field.setLong	(object,		reader.readLong());		break;
			case edouble: 	field.setDouble	(object,		reader.readDouble());	break;
			case eString: 	field.set		(object,		reader.readUTF());		break;
			// Reads in place into the instance the field already holds, so the field must be
			// non-null. Otherwise the resulting NullPointerException is wrapped in
			// IllegalStateException.
			case eIJMStreamReadWrite:	((IJMStreamReadWrite)field.get(object)).read(reader);	break;
				
			case eenum:	
				try
				{
					
					// An unknown constant name makes Enum.valueOf throw IllegalArgumentException.
					// That exception is swallowed, so the field keeps its previous value. Any
					// other failure here is logged through JMLog rather than thrown.
					field.set(object, Enum.valueOf((Class<Enum>)field.getType(), reader.readUTF()));		
					
				}
				
				catch(IllegalArgumentException e)
				{
					//invalid enum value!
					
				}
				catch(Throwable e)
				{
					JMLog.ex(e);					
				}
				break;
			case ebytearray:	field.set(object,	reader.readBytesWithLen());		break;
			case eintarray:
			{
				final int length = reader.readInt();
				// The count may not exceed a quarter of the block size, which rejects a corrupted
				// count before the array is allocated. For example, a 20-byte block allows at most
				// 5 ints, and a negative count is always rejected.
				if(length < 0 || length > byteArray.length / 4)
					throw new IOException("Invalid array length " + length + ", " + field.getName());
				final int[] array = new int[length];
				for(int iCount = 0; iCount < array.length; iCount++)
					array[iCount] = reader.readInt();
				field.set(object, array);
			}
			break;
				
			case elongarray:
			{
				final int length = reader.readInt();
				// The same bound for longs, using an eighth of the block size. For example, a
				// 28-byte block allows at most 3 longs.
				if(length < 0 || length > byteArray.length / 8)
					throw new IOException("Invalid array length " + length + ", " + field.getName());
				final long[] array = new long[length];
				for(int iCount = 0; iCount < array.length; iCount++)
					array[iCount] = reader.readLong();
				field.set(object, array);
			}
			break;
			
			default:
				String msg = "Unsupported type " + getClassFromField(field) + ", " + field.getName();
				throw new IOException(msg);
			}
			// The reader and the input stream are closed only when decoding succeeds; failures
			// leave through the catch blocks.
			reader.close();
			instream.close();
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Throwable e)
		{
			String msg = "Field " + field;
			throw new IllegalStateException(msg, e);
		}
	}

	/**
	 * The JSON keys under which JMDate, JMVector and JMTable store their content. fromJSON looks
	 * values up under the same keys.
	 */
	private final static String JSON_JMDate = "JMDate";
	private final static String JSON_JMVector = "JMVector";
	private final static String JSON_JMTable = "JMTable";
	
	@Override
	public String getSerializedString(IJMStreamReadWrite object) throws IllegalStateException, IOException
	{
		// Produces a readable dump that is not meant to be parsed back. It covers every non-null
		// value field with no prefix filter. For example, a public int count of 3 gives "
		// JMStructure { \n(count: 3), \n }\n".
		StringBuilder ret = new StringBuilder(" JMStructure { \n");
		for(Field field : getValueFields(object))
			ret.append("(" + field.getName() + ": " + getSerializedString(object, field)+"), \n");
		ret.append(" }\n");
		return ret.toString();
	}
	/**
	 * Arrays are shown only by their length; for example, a 10-element byte[] gives "ByteArray
	 * Length:10". Nested objects use their own getSerializedString.
	 */
	public static String getSerializedString(final IJMStreamReadWrite object, final Field field) throws IOException, IllegalStateException
	{
		if(object == null)
			throw new IllegalArgumentException("Object is null");
		if(field == null)
			throw new IllegalArgumentException("Field is null");
		try
		{
			String ret = null;
			switch(getFieldType(field))
			{
			case ebool:		ret = Boolean.toString(field.getBoolean	(object));	break;
			case ebyte:		ret = Byte.toString(field.getByte		(object));	break;
			case ei16:		ret = Short.toString(field.getShort		(object));	break;
			case ei32:		ret = Integer.toString(field.getInt		(object));	break;
			case ei64:		ret = Long.toString(field.getLong		(object));	break;
			case edouble:	ret = Double.toString(field.getDouble	(object));	break;
			case eString:	ret = 				  ((String)field.get(object));	break;
			case eIJMStreamReadWrite:	ret = ((IJMStreamReadWrite)field.get(object)).getSerializedString();	break;
			case eenum:			
				ret = ((Enum)field.get	(object)).name();	
				break;
			case ebytearray: 		ret = "ByteArray Length:" + ((byte[])field.get(object)).length;	break;
			case eintarray:
			{
				ret = "intArray Length:" + ((int[])field.get(object)).length;
			}
			break;
			case elongarray:
			{
				ret = "LongArray Length:" + ((long[])field.get(object)).length;
			}
			break;
			
			default:
				throw new IOException("Unsupported type!! "
						+ getClassFromField(field) + ", " + field.getName());
			}
			// ret is null only when a String field holds null; in that case an empty string is
			// returned.
			return ret == null ? "" : ret;
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Throwable e)
		{
			throw new IllegalStateException("Field " + field, e);
		}
	}

	
	
	/**
	 * sInitiated records the classes onConstruct has already handled. sDefaultValue holds one
	 * freshly created instance per class, which write uses as the reference for default values.
	 */
	private static HashSet<Class<? extends IJMStreamReadWrite>> sInitiated = new HashSet<Class<? extends IJMStreamReadWrite>>();
	private static HashMap<Class<? extends IJMStreamReadWrite>, IJMStreamReadWrite> sDefaultValue = new HashMap<Class<? extends IJMStreamReadWrite>, IJMStreamReadWrite>();

	
	/**
	 * The class is marked before newInstance runs. If building the default instance leads back
	 * into onConstruct for the same class, the contains check stops a second instance from being
	 * made. If newInstance fails, for example with no accessible no-argument constructor, the
	 * error is logged and the class stays marked without a default instance. write then keeps all
	 * of that class's fields.
	 */
	@Override
	public void onConstruct(IJMStreamReadWrite object)
	{
		if(!sInitiated.contains(object.getClass()))
		{
			sInitiated.add(object.getClass());
			try
			{
				sDefaultValue.put(object.getClass(), object.getClass().newInstance());
			}
			catch(Exception e)
			{
				JMLog.ex(e);
			}
		}	
	}
	/**
	 * Converts a table key or value to text. A Long becomes its decimal string. An
	 * IJMStreamReadWrite becomes its JSON text, so such table values end up as JSON strings that
	 * contain JSON, which fromJSONString parses back through fromJSON.
	 */
	private String toJSONString(Object value, Class<?> type, int indentSize) throws IOException
	{
		if(JMStructure.isAssignableFrom(type, String.class))
			return ((String)value);
		else if(JMStructure.isAssignableFrom(type, Long.class))
			return Long.toString(((Long)value));
		else if(JMStructure.isAssignableFrom(type, Enum.class))
			return ((Enum)value).name();
		else if(JMStructure.isAssignableFrom(type, IJMStreamReadWrite.class))
			return ((IJMStreamReadWrite)value).toJSON(indentSize);
		else
			throw new IllegalArgumentException("Unsupported Type");
	}
	/**
	 * { key1 : varable1,<br>
	 * key2 : varable2<br>
	 * }<br>
	 * - keys are the field names<br>
	 * - JMDate, JMVector and JMTable are stored under their own key<br>
	 */
	@Override
	public String toJSON(IJMStreamReadWrite object, String[] prefix, int indentSize) throws IOException
	{
		try
		{
			JSONObject jobject = new JSONObject();
			if(object instanceof JMDate)
			{	
				// A date is stored as {"JMDate": time}, using the long returned by getTime.
				jobject.put(JSON_JMDate, ((JMDate)object).getTime());
			}
			else if(object instanceof JMVector<?>)
			{
				JMVector vector = (JMVector)object;
				JSONArray array = new JSONArray();
				
				// Long elements are written as strings, so 42 becomes "42", which matches the
				// string-first parsing in fromJSON. Nested objects are parsed back into a
				// JSONObject so they appear as real objects rather than quoted text.
				if(JMStructure.isAssignableFrom(vector.getInnerType(), String.class))
					for(int iCount = 0; iCount < vector.size(); iCount++)
						array.put((String)vector.get(iCount));
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), Long.class))
					for(int iCount = 0; iCount < vector.size(); iCount++)
						array.put(Long.toString(((Long)vector.get(iCount)).longValue()));
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), Enum.class))
					for(int iCount = 0; iCount < vector.size(); iCount++)
						array.put(((Enum)vector.get(iCount)).name());
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), IJMStreamReadWrite.class))
					for(int iCount = 0; iCount < vector.size(); iCount++)
					{
						String json = ((IJMStreamReadWrite)vector.get(iCount)).toJSON(indentSize);
						array.put(new JSONObject(json));
					}
				else
					throw new IllegalArgumentException("Unsupported Type "+vector.getInnerType());
				jobject.put(JSON_JMVector, array);
				
			}
			else if(object instanceof JMTable<?,?>)
			{
				JMTable<Object,Object> table = (JMTable<Object,Object>)object;
				
				JSONObject json = new JSONObject();
				
				// Keys are converted with indent -1, which keeps them compact. JSONObject.put
				// replaces an existing key, so two table keys with the same text keep only the
				// later value.
				for(int iCount = 0; iCount < table.size(); iCount++)
					json.put(
							toJSONString(table.getKey(iCount),table.getKeyClass(), -1), 
							toJSONString(table.getValue(iCount),table.getValueClass(), indentSize));
					
				jobject.put(JSON_JMTable, json);
			}
			else
			{
				// Covers only non-null fields that match prefix. Longs are written as decimal
				// strings and byte arrays as Base64. int and long arrays throw an IOException,
				// which the per-field catch wraps as IllegalStateException.
				for(final Field field : getValueFields(object,prefix))
				{
					String name = field.getName();
					try
					{
						switch(getFieldType(field))
						{
						case ebool:		jobject.put(name, field.getBoolean	(object));	break;
						case ebyte:		jobject.put(name, field.getByte		(object));	break;
						case ei16:		jobject.put(name, field.getShort	(object));	break;
						case ei32:		jobject.put(name, field.getInt		(object));	break;
						case ei64:		jobject.put(name, Long.toString(field.getLong		(object)));	break;
						case edouble:	jobject.put(name, field.getDouble	(object));	break;
						case eString:	jobject.put(name,								  ((String)field.get(object))); break;
						case eIJMStreamReadWrite:	
							String json = ((IJMStreamReadWrite)field.get(object)).toJSON(indentSize);
							jobject.put(name, new JSONObject(json));  break;
					
						case eenum:			
							jobject.put(name, ((Enum)field.get(object)).name());	
							break;
						case ebytearray: jobject.put(name, JMBase64.encode(((byte[])field.get(object)))); break;
						case eintarray:
						{
							String msg = "Unsupported type " + getClassFromField(field) + ", " + field.getName();
							throw new IOException(msg);
						}
						case elongarray:
						{
							String msg = "Unsupported type " + getClassFromField(field) + ", " + field.getName();
							throw new IOException(msg);
						}
						default:
							String msg = "Unsupported type " + getClassFromField(field) + ", " + field.getName();
							throw new IOException(msg);
						}
					}
					catch(Throwable e)
					{
						throw new IllegalStateException("Field " + field, e);
					}
				}
			}
			// A non-negative indentSize pretty-prints with that many spaces per level; a negative
			// one gives compact output on a single line.
			if(indentSize >= 0)	
				return jobject.toString(indentSize);
			return jobject.toString();
		}
		catch(JSONException e)
		{
			// JSON library errors are turned into unchecked IllegalStateException, so the only
			// checked exception this method exposes is IOException.
			throw new IllegalStateException(e);
		}
		
	}

	/**
	 * The inverse of toJSONString. An unknown enum name or an unparsable Long throws an
	 * IllegalArgumentException or NumberFormatException. Because fromJSON catches only
	 * JSONException, InstantiationException and IllegalAccessException, these reach its caller
	 * unwrapped. Nested types need a no-argument constructor that newInstance can call.
	 */
	private Object fromJSONString(String object, Class type) throws IOException, InstantiationException, IllegalAccessException
	{
		if(JMStructure.isAssignableFrom(type, String.class))
			return object;
		else if(JMStructure.isAssignableFrom(type, Long.class))
			return Long.parseLong(object);
		else if(JMStructure.isAssignableFrom(type, Enum.class))
			return Enum.valueOf(type, object);
		else if(JMStructure.isAssignableFrom(type, IJMStreamReadWrite.class))
		{
			IJMStreamReadWrite jobj = (IJMStreamReadWrite)type.newInstance();
			jobj.fromJSON(object);
			return jobj;
		}
		else
			throw new IllegalArgumentException("Unsupported Type");
	}
	/**
	 * fromJSON<br>
	 * if there are prefixes it will try to add these to the JSON values
	 * if this doesn't bring up any results, it will check whether the parameters were without prefix
	 * 
	 */
	@Override
	public void fromJSON(IJMStreamReadWrite objectIn, String jsonString, String [] prefix) throws IOException
	{
		try
		{
			// Blank or whitespace-only input returns without changing the object; a null string
			// fails in trim with a NullPointerException.
			if(jsonString.trim().length()<=0)
				return;
			
			JSONObject jobject = new JSONObject(jsonString);
			
			if(objectIn instanceof JMDate)
			{
				((JMDate)objectIn).setTime(jobject.getLong(JSON_JMDate));
				return;
			}
			else if(objectIn instanceof JMVector<?>)
			{
				JMVector vector = (JMVector)objectIn;
				
				// The inner type decides how each element is converted, so it must be set. The
				// vector is cleared first, so the parsed content replaces its old elements rather
				// than being appended to them.
				if(vector.getInnerType() == null) throw new IllegalArgumentException("Type cannot be null");
				vector.clear();
				
				JSONArray array = jobject.getJSONArray(JSON_JMVector);
				
				if(JMStructure.isAssignableFrom(vector.getInnerType(), String.class))
					for(int iCount = 0; iCount < array.length(); iCount++)
						vector.add(array.optString(iCount, ""));
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), Long.class))
					for(int iCount = 0; iCount < array.length(); iCount++)
					{
						// The string form written by toJSON is tried first, with the numeric form
						// as a fallback. An element is added only when one of the two reads
						// succeeds.
						Long value = null;
						boolean valueSet = false;
						try
						{
							value = Long.parseLong(array.getString(iCount));
							valueSet = true;
						}
						catch(Throwable e)
						{
							valueSet = false;
						}					
						
						if(!valueSet)
							try
							{
								value = array.optLong(iCount, 0L);
								valueSet = true;
							}
							catch(Throwable e)
							{
							}
						
						if(valueSet)
							vector.add(value);
					}
			
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), Enum.class))
					for(int iCount = 0; iCount < array.length(); iCount++)
						vector.add(Enum.valueOf(vector.getInnerType(), array.getString(iCount)));
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), IJMStreamReadWrite.class))
					for(int iCount = 0; iCount < array.length(); iCount++)
					{
						// Each element is a new instance of the inner type, filled from the text
						// of its own JSON object.
						IJMStreamReadWrite value = (IJMStreamReadWrite)vector.getInnerType().newInstance();
						value.fromJSON(array.getJSONObject(iCount).toString());
						vector.add(value);
					}
				else
					throw new IllegalArgumentException("Unsupported Type");

			}
			else if(objectIn instanceof JMTable<?,?>)
			{
				// The table is emptied before the keys are read, so after parsing it holds only
				// the entries found in the JSON.
				JMTable<Object, Object> table = (JMTable<Object, Object>)objectIn;
				table.clear();
				JSONObject json = jobject.getJSONObject(JSON_JMTable);
				Iterator<String> iterator = json.keys();
				while(iterator.hasNext())
				{
					String key = iterator.next();
					table.add( fromJSONString(key, table.getKeyClass()), 
							fromJSONString(json.optString(key,""), table.getValueClass()));
					
				}
				
			}
			else
			{
				// Every public value field with a matching prefix, also those still null, since
				// reading is what fills them.
				final JMVector<Field> valueFields = new JMVector<Field>();
				// The prefix test goes through startsWithAny only when prefix is non-empty, so an
				// empty list accepts every value field.
				for(Field field : objectIn.getClass().getFields())
					if(isValueField(field) && (prefix == null || prefix.length == 0 || startsWithAny(field.getName(), prefix)))
						valueFields.add(field);
				
				for(final Field field : valueFields)
				{
					String name = field.getName();
					try
					{
						// fall back to the name without the "m" prefix
						if(name.startsWith(JMStructure.Prefix_Member))
							if(!jobject.has(name))
								name = name.substring(1);
						
						// Only keys that are present are applied. A field with no matching key
						// keeps whatever value the object already had.
						if(jobject.has(name))
							switch(getFieldType(field))
							{
							case ebool:		
								field.setBoolean	(objectIn, jobject.getBoolean	(name));	break;
							case ebyte:		
								// Narrowing casts keep only the low bits. For example, 300 read
								// into a byte field becomes 44, and 70000 read into a short
								// becomes 4464.
								field.setByte	(objectIn, (byte)jobject.getInt	(name));	break;
							case ei16:		
								field.setShort	(objectIn, (short)jobject.getInt	(name));	break;
							case ei32:		
								field.setInt	(objectIn, jobject.getInt		(name));	break;
							case ei64:		
								// The decimal string written by toJSON is tried first, with a
								// numeric JSON value as the fallback. If both fail, the field is
								// left unchanged and no error is raised.
								boolean valueSet = false;
								try
								{
									field.setLong	(objectIn, Long.parseLong(jobject.getString	(name)));	
									valueSet = true;
								}
								catch(Throwable e)
								{
									valueSet = false;
								}					
								
								if(!valueSet)
									try
									{
										field.setLong	(objectIn, jobject.getLong	(name));	
										valueSet = true;
									}
									catch(Throwable e)
									{
									}
								break;
							case edouble:
								field.setDouble	(objectIn, jobject.getDouble	(name));	break;
							case eString:
								field.set		(objectIn, 
										jobject.getString	(name));	
										break;
							case eIJMStreamReadWrite:		
								
								// A JMUUID field accepts a string long, a numeric long, or a
								// nested JSON object, tried in that order. The first two forms
								// replace the field with a new instance; the last form fills the
								// instance the field already holds.
								boolean parseUUID= JMUUID.class.isAssignableFrom(field.getType());
								if(parseUUID)
								{
									boolean setValue = false;
									try
									{
										JMUUID value = (JMUUID)field.getType().newInstance();
										value.setUUID(Long.parseLong(jobject.getString(name)));
										field.set(objectIn, value);
										setValue = true;
									}
									catch(Throwable e)
									{
									}
									if(!setValue)
										try
										{
											JMUUID value = (JMUUID)field.getType().newInstance();
											value.setUUID(jobject.getLong(name));
											field.set(objectIn, value);
											setValue = true;
										}
										catch(Throwable e)
										{
										}
									
									if(!setValue)
										((IJMStreamReadWrite)field.get(objectIn)).fromJSON(jobject.getJSONObject(name).toString());
								}
								else 
									((IJMStreamReadWrite)field.get(objectIn)).fromJSON(jobject.getJSONObject(name).toString());
								
								break;
							case eenum:		
								field.set		(objectIn, Enum.valueOf((Class<Enum>)field.getType(), jobject.getString	(name)));	break;
								
							case ebytearray: 
								// The Base64 text produced by toJSON is decoded back into the byte
								// array.
								field.set		(objectIn, JMBase64.decode(jobject.getString(name))); break;
							case eintarray:
							{
								String msg = "Unsupported type " + getClassFromField(field) + ", " + field.getName();
								throw new IOException(msg);
							}
								
							case elongarray:
							{
								String msg = "Unsupported type " + getClassFromField(field) + ", " + field.getName();
								throw new IOException(msg);
							}
							default:
								String msg = "Unsupported type " + getClassFromField(field) + ", " + field.getName();
								throw new IOException(msg);
							}
					}
					catch(Throwable e)
					{
						// Any failure on a field stops processing the remaining fields and is
						// rethrown as IllegalStateException naming that field.
						String msg = "Field " + field;
						throw new IllegalStateException(msg, e);
					}
				}
			}
		}
		catch(JSONException e)
		{
			// invalid json string, cannot be recovered..
			throw new IllegalStateException(e);
		}
		catch(InstantiationException e)
		{
			throw new IllegalStateException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Binary layouts: a JMDate is a single long; a JMVector is its size followed by its elements;
	 * a JMTable is its key vector followed by its value vector. Other objects use the field count
	 * and name/block pairs built below.
	 */
	@Override
	public void write(IJMStreamReadWrite object, IJMStreamWriter stream) throws IOException
	{
		if(object instanceof JMDate)
		{
			stream.writeLong(((JMDate)object).getTime());
			return;
		}
		else if(object instanceof JMVector<?>)
		{
			JMVector vector = ((JMVector)object);
			
			stream.writeInt(vector.size());
			
			// The inner type is checked inside the loop, so an unsupported inner type is reported
			// only when the vector has at least one element. String, enum and IJMStreamReadWrite
			// are the inner types accepted here.
			for(int iCount = 0; iCount < vector.size(); iCount++)
				if(JMStructure.isAssignableFrom(vector.getInnerType(), String.class))
					stream.writeUTF((String)vector.get(iCount));
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), Enum.class))
					stream.writeUTF(((Enum)vector.get(iCount)).name());
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), IJMStreamReadWrite.class))
					stream.writeObject(((IJMStreamReadWrite)vector.get(iCount)));
				else
					throw new IllegalArgumentException("Unsupported Type");
			return;
			
		}
		else if(object instanceof JMTable<?,?>)
		{
			JMTable<Object,Object> table = (JMTable<Object,Object>)object;

			// The key vector and the value vector each write themselves, and read consumes them in
			// the same order.
			table.getKeyVector().write(stream);
			table.getValueVector().write(stream);
			return;
		}
		else
		{
			// Only non-null fields whose names start with JMStructure.Prefix_Member are candidates
			// for the binary form.
			final JMVector<Field> valueFields = getValueFields(object, new String[] {JMStructure.Prefix_Member});
			
			//remove default values!!
			{
				IJMStreamReadWrite defaultValue = sDefaultValue.get(object.getClass());
				
				// Fields equal to the class's default instance are dropped, so the reading side
				// gets the right value only if its object starts with those same defaults. For
				// example, an int field holding 0 in both the object and the default instance is
				// not written. The loop is skipped when the class has no default instance.
				for(int iCount = 0;defaultValue != null && iCount < valueFields.size(); iCount++)
					try
					{
						Object originalValue = valueFields.get(iCount).get(defaultValue);
						Object objectValue = valueFields.get(iCount).get(object);
						if(originalValue != null && objectValue!= null && originalValue.equals(objectValue))
						{
							// Stepping the index back revisits the slot that the removal shifted.
							// For example, with fields [a, b, c] and b removed at index 1, the
							// next pass checks c at index 1.
							valueFields.remove(iCount--);
						}
					}
				catch(Exception e)
				{
					throw new IllegalArgumentException(e);
				}
				
			}
			
			// The reader relies on this count to know how many name/block pairs follow.
			stream.writeInt(valueFields.size());
			
			for(final Field field : valueFields	)
			{
				
				log("write "+field.getName());
				
				try
				{
					// Nulls were already removed by getValueFields, so this check keeps the pairs
					// matching the count as long as the values do not change in between.
					if(field.get(object)!= null)
					{
						// The name is written before its block, because read looks the field up by
						// this name before decoding the block.
						stream.writeUTF(field.getName());
						writeField(object, field, stream);
					}
				}
				catch(Throwable e)
				{
					throw new IllegalStateException("invalid field : " + field.getName(), e);
				}
			}
		}
	}

	@Override
	public void read(IJMStreamReadWrite object, IJMStreamReader stream) throws IOException
	{
		if(object instanceof JMDate)
		{
			((JMDate)object).setTime(stream.readLong());
			return;
		}
		else if(object instanceof JMVector<?>)
		{
			JMVector vector = ((JMVector)object);

			if(vector.getInnerType() == null) throw new IllegalArgumentException("Type cannot be null");
			// The size is read before the vector is cleared; each element is then decoded
			// according to the inner type, which must be set.
			int size = stream.readInt();
			vector.clear();
			
			for(int iCount = 0; iCount < size; iCount++)
				if(JMStructure.isAssignableFrom(vector.getInnerType(), String.class))
					vector.add(stream.readUTF());
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), Enum.class))
					vector.add(Enum.valueOf(vector.getInnerType(), stream.readUTF()));
				else if(JMStructure.isAssignableFrom(vector.getInnerType(), IJMStreamReadWrite.class))
					vector.add(stream.readObject(vector.getInnerType()));
				else
					throw new IllegalArgumentException("Unsupported Type");

			return;
			
		}
		else if(object instanceof JMTable<?,?>)
		{
			JMTable<Object,Object> table = (JMTable<Object,Object>)object;
			// Both vectors are emptied and then read back in the order write produced them: keys
			// first, then values.
			table.getKeyVector().clear();
			table.getValueVector().clear();
			table.getKeyVector().read(stream);
			table.getValueVector().read(stream);
			
			
		}
		else
		{
			// Only the fields present in the stream are set. Any field left out, including those
			// dropped for matching their defaults, keeps its current value.
			int numFields = stream.readInt();
			for(int iCount = 0; iCount < numFields; iCount++)
			{
				String fieldname = stream.readUTF();
				log("read fieldname:"+fieldname+", "+object.getClass().getSimpleName());
				try
				{
					// getField finds only public fields, including inherited ones. A name it
					// cannot find throws NoSuchFieldException and is handled by the catch below.
					Field field = object.getClass().getField(fieldname);
					if(field != null && isValueField(field))
					{
						log("JMStructure read field " + field.getName());
						readField(object, field, stream);
					}
					else
					{
						log("JMStructure skip field " + field.getName());
						// A field that exists but is not a value field, such as a final or
						// transient one, has its block skipped by reading the int length that
						// prefixes it and passing over that many bytes.
						int byteLength = stream.readInt();
						stream.skipBytes(byteLength);
					}
				}
				catch(NoSuchFieldException e)
				{
					e.printStackTrace();
					// An unknown name is skipped the same way, so data written by a class with
					// extra fields still reads into a class that lacks them.
					int byteLength = stream.readInt();
					stream.skipBytes(byteLength);	
				}
				
				catch(Throwable e)
				{
					throw new IllegalStateException("invalid field : " + fieldname, e);
				}
			}
		}
	}
	@Override
	public Class<?> forName(String classString) throws IOException
	{
		try{
			// Any failure in Class.forName, whether the class is missing or its initialiser fails,
			// is rethrown as IOException.
			return Class.forName(classString);
		}
		catch(Throwable e)
		{
			throw new IOException(e);
		}
	}
}
