/*
 * Sends message objects over a socket field by field, using reflection. Fields whose names start
 * with the call or reply prefix are written as a count followed by name/value entries, with the
 * prefix stripped from each name. When a message has a positive list max count, extra paging
 * fields are added: the list start offset and max count on calls, and the no-more flag on replies.
 * sendJMM writes the class's order ID and the call fields, then reads a status boolean. If that
 * status is true, it reads the reply fields back into the same object and advances the list
 * offset, so repeated sends page through a list.
 */
package com.cyrelix.lib.java.structure.message;

import com.cyrelix.lib.core.structure.message.JMM;
import com.cyrelix.lib.core.structure.util.JMVector;
import com.cyrelix.lib.java.io.JMStreamReader;
import com.cyrelix.lib.java.io.JMStreamWriter;
import com.cyrelix.lib.java.structure.JMStructureWrapper_Java;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

public class JMMWrapper_Java {

	/**
	 * Ignores its argument, so every log call in this class produces no output.
	 */
	static void log(String pLog) {
	}
	

	private static <T extends JMM> void writeFields(T jmm, String pFieldPrefix, JMStreamWriter pStream) throws IOException {
		JMVector<Field> fields =JMStructureWrapper_Java.getValueFields(jmm, new String[] { pFieldPrefix });
		
		// The count is the number of prefixed value fields plus the paging entries. For example,
		// three Call_ fields on a paged message give 3 + 2 = 5, and three Reply_ fields give 3 + 1
		// = 4. When the list max count is 0 or less, the count is just 3.
		int fieldCount = fields.size() + (jmm.getListMaxCount() <= 0 ? 0 : pFieldPrefix.compareTo(JMM.Prefix_Call) == 0 ? 2 : 1);
		pStream.writeInt(fieldCount);
		log("JMM write field count " + fields.size());
		for(Field field : fields){
			log("전송 Field " + field.getName());
			try {
				// A field holding null is passed over entirely, with neither its name nor its
				// value written.
				if( field.get(jmm) != null ){
					// The name goes out without its prefix, and readFields puts the prefix back
					// before looking the field up.
					pStream.writeUTF(field.getName().substring(pFieldPrefix.length()));
					JMStructureWrapper_Java.writeField(jmm, field, pStream);
				}
			} catch (Throwable e) {
				// A reflection or write failure on any one field stops the whole write, rethrown
				// as IllegalStateException naming that field.
				throw new IllegalStateException("invalid field : " + field.getName(), e);
			}
		}
		
		if(jmm.getListMaxCount() > 0)
			try {
				if(pFieldPrefix.compareTo(JMM.Prefix_Call) == 0){
					// Paging field names are written whole rather than stripped, so readFields can
					// match them before it adds a prefix.
					pStream.writeUTF(JMM.FieldName_List_Call_LimitFrom);
					JMStructureWrapper_Java.writeField(jmm, jmm.getClass().getField(JMM.FieldName_List_Call_LimitFrom), pStream);
					pStream.writeUTF(JMM.FieldName_List_Call_ListMaxCount);
					JMStructureWrapper_Java.writeField(jmm, jmm.getClass().getField(JMM.FieldName_List_Call_ListMaxCount), pStream);
				}
				else if(pFieldPrefix.compareTo(JMM.Prefix_Reply) == 0){
					log("전송 ListReply");
					pStream.writeUTF(JMM.FieldName_List_Reply_DontMore);
					JMStructureWrapper_Java.writeField(jmm, jmm.getClass().getField(JMM.FieldName_List_Reply_DontMore), pStream);
				}
			} catch (Throwable e) {
				throw new IllegalStateException("invalid field : " + pFieldPrefix + " ListField ", e);
			}
	}
	
	private static <T extends JMM> void readFields(T jmm, String pFieldPrefix, JMStreamReader pStream) throws IOException {
		int fieldCount = pStream.readInt();
		log("JMM read field count " + fieldCount);
		for(int i = 0 ; i < fieldCount ; i++){
			String fieldName = pStream.readUTF();
			try{
				log("Read FieldName " + fieldName);
				Field field = null;
				
				// Paging names are matched whole, whatever the prefix, so a call or reply stream
				// can carry either kind of paging field.
				if(fieldName.compareTo(JMM.FieldName_List_Call_LimitFrom) == 0){
					field = jmm.getClass().getField(JMM.FieldName_List_Call_LimitFrom);
				}else if(fieldName.compareTo(JMM.FieldName_List_Call_ListMaxCount) == 0){
					field = jmm.getClass().getField(JMM.FieldName_List_Call_ListMaxCount);
				}else if(fieldName.compareTo(JMM.FieldName_List_Reply_DontMore) == 0){
					field = jmm.getClass().getField(JMM.FieldName_List_Reply_DontMore);
				}else
					field = jmm.getClass().getField(pFieldPrefix + fieldName);
				
				// An entry is skipped, by reading an int and skipping that many bytes, when its
				// field exists but is not a value field. Names with no public field are skipped
				// the same way in the NoSuchFieldException handler below.
				if(field != null && JMStructureWrapper_Java.isValueField(field))
					JMStructureWrapper_Java.readField(jmm, field, pStream);
				else
					pStream.skipBytes(pStream.readInt());
			}catch(NoSuchFieldException e){
				pStream.skipBytes(pStream.readInt());

			} catch (Throwable e) {
				throw new IllegalStateException("invalid field : " + pFieldPrefix + fieldName, e);
			}
		}
	}
	
	public static <T extends JMM> void ov1_writeCallFields(T jmm, JMStreamWriter pStream) throws IOException {
		log("ov1_writeCallFields " + jmm.getListMaxCount() + " " + jmm.List_Call_ListMaxCount + ", " + jmm.getClass().getSimpleName());

		writeFields(jmm, JMM.Prefix_Call, pStream);
	}

	public static <T extends JMM> void ov2_readCallFields(T jmm, JMStreamReader pStream) throws IOException {
		log("ov2_readCallFields " + jmm.getListMaxCount() + " " + jmm.List_Call_ListMaxCount + ", " + jmm.getClass().getSimpleName());

		readFields(jmm, JMM.Prefix_Call, pStream);
	}
	
	public static <T extends JMM> void ov3_writeReplyFields(T jmm, JMStreamWriter pStream) throws IOException {
		log("ov3_writeReplyFields " + jmm.getListMaxCount() + " " + jmm.List_Call_ListMaxCount + ", " + jmm.getClass().getSimpleName());
		// Sets the no-more flag before writing, and a flag that is already true stays true. It
		// stays false only when a paged list is full: with a max count of 20, 7 items set it true,
		// while 20 items leave it false. A message that is not paged always gets true.
		if(jmm.List_Reply_DontMore == false){
			if(jmm.getListMaxCount() > 0){
				if(getList(jmm).size() != jmm.getListMaxCount()){
					jmm.List_Reply_DontMore = true;
				}
			}else{
				jmm.List_Reply_DontMore = true;
			}
		}
		writeFields(jmm, JMM.Prefix_Reply, pStream);
		log("ov3_writeReplyFields 2 " + jmm.List_Reply_DontMore);
	}

	public static <T extends JMM> void ov4_readReplyFields(T jmm, JMStreamReader pStream) throws IOException {
		readFields(jmm, JMM.Prefix_Reply, pStream);
		log("ov4_readReplyFields " + jmm.getListMaxCount() + " " + jmm.List_Call_ListMaxCount + ", " + jmm.getClass().getSimpleName());

		if(jmm.getListMaxCount() > 0) {
			log("Reply_getListMaxCount " + jmm.List_Call_LimitFrom+ " " + getList(jmm).size());
			// Moves the offset past the items just received, for example from 0 to 20 after 20
			// items, so the next call written from this object starts after them.
			jmm.List_Call_LimitFrom += getList(jmm).size();
		}
		
	}
	
	/**
	 * Returns the first Reply_ value field whose name starts with Reply_List_ and whose type is a
	 * JMVector. It throws IOException when the message is not paged, when no field matches, or
	 * when reading the field fails.
	 */
	public static <T extends JMM> JMVector<?> getList(T jmm) throws IOException{
		if(jmm.getListMaxCount() <= 0) throw new IOException("List Field unfindable");
		JMVector<Field> fields =JMStructureWrapper_Java.getValueFields(jmm, new String[] { JMM.Prefix_Reply });
		for(Field field : fields){
			if(	field.getName().startsWith("Reply_List_") && 
				JMVector.class.isAssignableFrom(field.getType())) 
				try {
					return (JMVector<?>) field.get(jmm);
				} catch (IllegalAccessException e) {
					throw new IOException("Field " + field.getName() + ", " + e.getMessage());

				}catch (Exception e) {
					throw new IOException("Field " + field.getName() + ", " + e.getMessage());
				}
		}
		throw new IOException("List Field unfindable");
	}
	
	public static <T extends JMM> boolean sendJMM(T jmm, Socket pSocket) throws IOException {
		log("*** JMMSender sendJMM " + jmm.getClass().getName());
		
		JMStreamWriter writer = new JMStreamWriter(pSocket.getOutputStream());
		
		// The class must be registered in OrderJMM, or this throws IllegalArgumentException. The
		// ID is the same kind of key that OrderJMM.getJMM turns back into an instance.
		writer.writeInt(OrderJMM.getOrderID(jmm.getClass()));
		ov1_writeCallFields(jmm, writer);

		// Flushes before the blocking read below, so the request is actually sent.
		writer.flush();
		
		log("*** JMMSender writed " + jmm.getClass().getName());
		
		JMStreamReader reader = new JMStreamReader(pSocket.getInputStream());
		// A false status leaves the message untouched and is returned as is.
		boolean isOK = reader.readBoolean();
		if(isOK){
			log("*** JMMSender read result ");

			ov4_readReplyFields(jmm, reader);

			log("*** JMMSender readed " + jmm.getClass().getName());
		}

		return isOK;
	}
	
	public static <T extends JMM> void sendJMLog(T jmm, Socket pSocket) throws IOException {
		// Writes only the call fields: there is no order ID before them and no reply is read.
		JMStreamWriter writer = new JMStreamWriter(pSocket.getOutputStream());

		ov1_writeCallFields(jmm, writer);

		writer.flush();
	}
}
