/*
 * Serializes a scheduler response that can carry SVG, JSON or export-file payloads over the OZ
 * data streams. read() and write() both handle the base fields first, then an int type, then
 * fields chosen by that type. The two methods must be kept in step. For the file-carrying types,
 * write() sends two strings, then an int length and the raw bytes of the file at exportFilePath.
 * read() reads only the two strings and leaves the stream in inputStream so the caller can take
 * the rest. Before write(), the setContent methods fill result, the path or bytes, and the name or
 * error from a Hashtable.
 */
package oz.scheduler.cp.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.simple.JSONObject;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.FileCopyUtils;

public class OZSCHDResponseSVGViewer extends OZSCHDResponseAbstract implements
		IMessageConst {

	/**
	 * Message kind that read() and write() switch on; a value outside the listed cases carries
	 * nothing after the int itself.
	 */
	private int type;

	private String svg;
	private String tokenID;
	private String jsonString;
	private String result;
	private String exportFileName;
	private String errMsg;
	/**
	 * Source of the file that write() streams; it is set only by setExportFilePath, setContent2 or
	 * setContent3, never by read().
	 */
	private String exportFilePath;

	/**
	 * After read() on a file-carrying type, this is the same stream passed in, positioned just
	 * after the two strings, so the length and file bytes appended by write() are still unread.
	 */
	private OZDataInputStream inputStream;

	/**
	 * Filled by setContent or setBytes; write() streams from exportFilePath, not from this array.
	 */
	private byte[] bytes;

	private SortProperties property;

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return bytes
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * @param bytes 설정할 bytes
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setExportFilePath(String filePath){
		this.exportFilePath = filePath;
	}

	/**
	 * @return inputStream
	 */
	public OZDataInputStream getInputStream() {
		return inputStream;
	}

	/**
	 * @return tokenID
	 */
	public String getTokenID() {
		return tokenID;
	}

	/**
	 * @return jsonString
	 */
	public String getJsonString() {
		return jsonString;
	}

	/**
	 * Setter setContent
	 * @param hash
	 */

	public void setContent(Hashtable hash) {

		// The keys must hold String, byte[] and String values or a ClassCastException is thrown; a
		// missing key leaves the field null.
		this.result = (String) hash.get("result");
		this.setBytes((byte[]) hash.get("file"));
		this.exportFileName = (String) hash.get("fileName");

	}

	/**
	 * Setter setContent2
	 * @param hash
	 */

	public void setContent2(Hashtable hash) {

		this.result = (String) hash.get("result");
		// Here the file key is taken as a path, not as bytes, so it feeds the file streaming in
		// write().
		this.setExportFilePath((String) hash.get("file"));
		this.exportFileName = (String) hash.get("fileName");

	}

	/**
	 * Setter setContent3
	 * @param hash
	 */

	public void setContent3(Hashtable hash) {

		this.result = (String) hash.get("result");
		this.setExportFilePath((String) hash.get("file"));
		// exportFileName is left as it was and errMsg is filled instead, matching types 112, 128
		// and 130, which write errMsg.
		this.errMsg = (String) hash.get("errMsg");

	}

	/**
	 * OZSCHDResponseSVGViewer 클래스를 위한 생성자</p>.
	 * ClassName에 클래스패스를 설정한다.
	 */
	public OZSCHDResponseSVGViewer() {
		setClassName("oz.scheduler.cp.message.OZSCHDResponseSVGViewer");
	}

	/**
	 * JSONObject를 문자열로 변환후, jsonString에 설정
	 * @param json
	 */
	public void setJSONObject(JSONObject json){
		// json must be non-null or toString throws NullPointerException.
		jsonString = json.toString();
	}

	/**
	 * 첫 번째 값을 result에, 두 번째 값을 svg에 설정
	 * @param s
	 */
	public void setSVG(String[] s) {
		// s needs at least two elements or this throws ArrayIndexOutOfBoundsException; any further
		// elements are ignored.
		result = s[0];
		svg = s[1];
	}

	/**
	 * 								값을 얻기</p>.
	 * svg를 반환
	 */
	public String getSVG() {
		return svg;
	}

	/**
	 * 								값을 얻기</p>.
	 * result를 반환
	 */
	public String getResult() {
		return result;
	}

	/**
	 * errMsg를 반환
	 */
	public String getErrMsg(){
		return errMsg;
	}

	/**
	 * exportFileName를 반환
	 */
	public String getExportFileName() {
		return exportFileName;
	}

	/**
	 * 				토큰 값을 설정</p>.
	 */
	public void setTokenID(String tokenID) {
		this.tokenID = tokenID;
	}

	/**
	 * 								값을 얻기</p>.
	 * SortProperties 객체를 반환
	 */
	public SortProperties getProperty() {
		return property;
	}

	/**
	 * 								값 설정</p>.
	 * SortProperties 객체를 설정
	 */
	public void setProperty(SortProperties property) {
		this.property = property;
	}

	public void read(OZDataInputStream in, int inSize) throws IOException {
		// Base fields come before the type int, the same order write() uses.
		super.read(in, inSize);

		type = in.readInt();

		switch (type) {
		case 110:
			jsonString = in.readString();
			break;
		case 111:
			jsonString = in.readString();
			break;
		case 112:
		case 128:
		case 130:
			result = in.readString();
			errMsg = in.readString();
			// The file bytes are not read here; the caller reads them through inputStream.
			inputStream = in;
			break;
		case 113:
			jsonString = in.readString();
			break;
		case 114:
			jsonString = in.readString();
			break;
		case 115:
			result = in.readString();
			exportFileName = in.readString();
			inputStream = in;
			break;
		case 116:
			jsonString = in.readString();
			break;
		case 117:
			jsonString = in.readString();
			break;
		case 118:
			result = in.readString();
			exportFileName = in.readString();
			inputStream = in;
			break;
		case 119:
		case 120:
			// readProperties here and writeProperties in write() must agree on the layout for
			// types 119 and 120.
			property = readProperties(in);
			break;
		case 122:
			jsonString = in.readString();
			break;
		case 123:
			jsonString = in.readString();
			break;
		case 124:
			result = in.readString();
			exportFileName = in.readString();
			inputStream = in;
			break;
		case 125:
			jsonString = in.readString();
			break;
		case 126:
			jsonString = in.readString();
			break;
		case 127:
			result = in.readString();
			exportFileName = in.readString();
			inputStream = in;
			break;
		case 129:
			result = in.readString();
			exportFileName = in.readString();
			inputStream = in;
			break;
		// An unknown type reads nothing more, so any bytes after the int stay in the stream.
		default:
			break;
		}
	}

	/**
	 * 				데이터를 OutputStream에 write</p>.
	 */
	public void write(OZDataOutputStream out) throws IOException {
		super.write(out);

		out.writeInt(type);

		// file is assigned only by cases whose source is deleted afterwards; cases 128 and 129 use
		// a local instead, so their file stays on disk.
		File file = null;
		FileInputStream fis = null;

		switch (type) {
		case 110:
			out.writeString(jsonString);
			break;
		case 111:
			out.writeString(jsonString);
			break;
		case 112:
			out.writeString(result);
			out.writeString(errMsg);

			try{
				// With an empty path, nothing follows the two strings, not even a length.
				if(!StringUtil.isEmpty(this.exportFilePath)){
					file = new File(this.exportFilePath);
					fis = new FileInputStream(file);

					// The length prefix comes from available() before the copy; for example, a
					// 2048-byte file writes 2048 and then its 2048 bytes.
					out.writeInt(fis.available());
					FileCopyUtils.copy(fis, out);
				}
			}catch(Exception e){
				// Failures in opening or copying are printed and swallowed, so write() returns
				// normally with whatever was already written.
				e.printStackTrace();
			}finally{
				// The finally block runs after success or failure, so the source file is removed
				// whether or not it was sent.
				if(file != null && file.exists()){
					file.delete();
				}
				// 같은 이름의 svg 파일도 삭제
				if(!StringUtil.isEmpty(this.exportFilePath)){
					// This replaces the four-letter extension of the page file tmp.gzip: for example
					// "/tmp/tmp.gzip" gives "/tmp/tmp.svg". The path must be at least four characters
					// long, or substring throws from inside finally.
					String svgFilePath = exportFilePath.substring(0, this.exportFilePath.length() - 4) + "svg";
					File sFile = new File(svgFilePath);
					if(sFile.exists()){
						sFile.delete();
					}
				}
				// Closing comes after the deletes; an IOException from close is not caught and
				// leaves write().
				if(fis != null){
					fis.close();
					fis = null;
				}
			}
			break;
		case 113:
			out.writeString(jsonString);
			break;
		case 114:
			out.writeString(jsonString);
			break;
		case 115:
			out.writeString(result);
			out.writeString(exportFileName);

			try{
				if(!StringUtil.isEmpty(this.exportFilePath)){
					file = new File(this.exportFilePath);
					fis = new FileInputStream(file);

					out.writeInt(fis.available());
					FileCopyUtils.copy(fis, out);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(file != null && file.exists()){
					file.delete();
				}
				if(fis != null){
					fis.close();
					fis = null;
				}
			}
			break;
		case 116:
			out.writeString(jsonString);
			break;
		case 117:
			out.writeString(jsonString);
			break;
		case 118:
			out.writeString(result);
			out.writeString(exportFileName);

			try{
				// There is no emptiness check here; a null path makes the File constructor throw
				// NullPointerException, which the catch prints, and nothing follows the strings.
				file = new File(this.exportFilePath);
				fis = new FileInputStream(file);

				out.writeInt(fis.available());
				FileCopyUtils.copy(fis, out);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(file != null && file.exists()){
					file.delete();
				}
				if(fis != null){
					fis.close();
					fis = null;
				}
			}
			break;
		case 119:
		case 120:
	    	writeProperties(out, property);
			break;
		case 122:
			out.writeString(jsonString);
			break;
		case 123:
			out.writeString(jsonString);
			break;
		case 124:
			out.writeString(result);
			out.writeString(exportFileName);

			try{
				file = new File(this.exportFilePath);
				fis = new FileInputStream(file);

				out.writeInt(fis.available());
				FileCopyUtils.copy(fis, out);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(file != null && file.exists()){
					file.delete();
				}
				if(fis != null){
					fis.close();
					fis = null;
				}
			}
			break;
		case 125:
			out.writeString(jsonString);
			break;
		case 126:
			out.writeString(jsonString);
			break;
		case 127:
			out.writeString(result);
			out.writeString(exportFileName);

			try{
				file = new File(this.exportFilePath);
				fis = new FileInputStream(file);

				out.writeInt(fis.available());
				FileCopyUtils.copy(fis, out);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(file != null && file.exists()){
					file.delete();
				}
				if(fis != null){
					fis.close();
					fis = null;
				}
			}
			break;
		case 128:
			out.writeString(result);
			out.writeString(errMsg);

			try{
				if(!StringUtil.isEmpty(this.exportFilePath)){
					// With a local File, the finally below has nothing to delete, so the exported
					// file is kept.
					File data = new File(this.exportFilePath);
					fis = new FileInputStream(data);

					out.writeInt(fis.available());
					FileCopyUtils.copy(fis, out);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(fis != null){
					fis.close();
					fis = null;
				}
			}
			break;
		case 129:
			out.writeString(result);
			out.writeString(exportFileName);

			try{
				File data = new File(this.exportFilePath);
				fis = new FileInputStream(data);

				out.writeInt(fis.available());
				FileCopyUtils.copy(fis, out);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(fis != null){
					fis.close();
					fis = null;
				}
			}
			break;
		case 130:
			out.writeString(result);
			out.writeString(errMsg);

			try{
				if(!StringUtil.isEmpty(this.exportFilePath)){
					file = new File(this.exportFilePath);
					fis = new FileInputStream(file);

					out.writeInt(fis.available());
					FileCopyUtils.copy(fis, out);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// The page file is deleted here, and then its companion with the other extension.
				if(file != null && file.exists()){
					file.delete();
				}
				// 같은 이름의 pdf 파일도 삭제
				if(!StringUtil.isEmpty(this.exportFilePath)){
					// The three-letter extension of the page file is swapped for "pdf".
					String svgFilePath = exportFilePath.substring(0, this.exportFilePath.length() - 3) + "pdf";
					// For example, "/out/p.svg" (length 10) keeps "/out/p." and becomes
					// "/out/p.pdf"; nothing is deleted if that file does not exist.
					File sFile = new File(svgFilePath);
					if(sFile.exists()){
						sFile.delete();
					}
				}
				if(fis != null){
					fis.close();
					fis = null;
				}
			}
			break;
		// Types not listed write only the base fields and the type int.
		default:
			break;
		}

	}

}
