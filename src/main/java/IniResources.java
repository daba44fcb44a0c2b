import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * A resource bundle which obtains values from INI files
 */
public class IniResources {
	public Hashtable sections;
	public StringBuffer buffer;
	public String locale;

	/**
	 * A constructor to exist IniResources
	 */
	public IniResources() { 
		this.sections = new Hashtable();
		this.buffer = new StringBuffer();
		this.locale = null;
	}

	/**
	 * A constructor to exist IniResources
	 * @param midlet An instance of javax.microedition.midlet.MIDlet
	 * @param file A name of the resource file of JAD file in a JAR
	 * @exception IOException if the file does not exists
	 */
	public IniResources(MIDlet midlet, String file) throws IOException {
		this();
		this.load(midlet, file);
	}

	/**
	 * A method loads the specified resource file of JAD file in a JAR
	 * @param midlet An instance of javax.microedition.midlet.MIDlet
	 * @param file A name of the resource file of JAD file in a JAR
	 * @exception IOException if the file does not exists
	 */
	public void load(MIDlet midlet, String file) throws IOException {
		int p = 0;
		int s = 0;
		String line = null;
		String data = null;
		String name = null;
		Vector items = new Vector();
		data = this.readUtf8(file);
		this.locale = this.baseName(file);
		while (true) {
			p = data.indexOf("\n", s);
			line = data.substring(s, p == -1 ? data.length() : p - 1);
			if (p == -1 && name != null) {
				if (line != null && line.trim().length() > 0) {
					items.addElement(this.expandProperties(line, midlet));
				}
			}
			if ((line.startsWith("[") && line.endsWith("]")) || p == -1) {
				if (name != null && items.size() > 0) {
					String names[] = new String[items.size()];
					items.copyInto(names);
					this.sections.put(name, names);
					items = new Vector();
				}
				if (p == -1) {
					break;
				} else if (line.equals("[version]") || line.equals("[ignore]")) {
					name = null;
				} else {
					name = line.substring(1, line.length() - 1);
					items = new Vector();
				}
			} else if (name != null) {
				if (line != null && line.trim().length() > 0) {
					items.addElement(this.expandProperties(line, midlet));
				}
			}
			s = p + 1;
		}
	}

	/**
	 * A method obtains a base name of the specified resource file
	 * @param file A name of the resource file of JAD file in a JAR
	 * @return file A name of the specified resource file
	 */
	public String baseName(String file) {
		if (file.indexOf('/') != -1) {
			file = file.substring(file.lastIndexOf('/') + 1, file.length());
		} 
		if (file.indexOf('.') != -1) {
			file = file.substring(0, file.indexOf('.'));
		}
		return file;
	}

	/**
	 * A method exports a strings of the specified resource file in UTF-8 encoding
	 * @param file A name of the resource file of JAD file in a JAR
	 * @return line A strings of the specified resource file in UTF-8 encoding
	 * @exception IOException if the file does not exists
	 */
	public String readUtf8(String file) throws IOException {
		byte ba[] = this.readResource(file);
		if (ba == null) {
			throw new IOException("resource not found: " + file);
		}
		int len = ba.length;
		char ca[] = new char[len];
		int a = 0, b = 0, c = 0;
		int p = 0, i = 0;
		while (i < len) {
			a = ba[i] & 0xff;
			switch (a >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// 0xxx.xxxx -->
				i++;
				ca[p++] = (char)a;
				break;
			case 12:
			case 13:
				// 110x.xxxx, 10xx.xxxx -->
				i += 2;
				if (i > len) {
					return new String(ba, 0, len);
				}
				b = ba[i - 1];
				if ((b & 0xc0) != 0x80) {
					return new String(ba, 0, len);
				}
				ca[p++] = (char)(((a & 0x1f) << 6) | ((b & 0x3f)));
				break;
			case 14:
				// 1110.xxxx, 10xx.xxxx, 10xx.xxxx -->
				i += 3;
				if (i > len)  {
					return new String(ba, 0, len);
				}
				b = ba[i - 2];
				c = ba[i - 1];
				if (((b & 0xc0) != 0x80) || ((c & 0xc0) != 0x80)) {
					return new String(ba, 0, len);
				}
				ca[p++] = (char)(((a & 0x0f) << 12) | ((b & 0x3f) << 6) | ((c & 0x3f) << 0));
				break;
			default:
				return new String(ba, 0, len);
			}
		}
		// skip anything before the first section header
		int s = 0;
		for (s = 0; s < p && ca[s] != '['; s++) {
		}
		return new String(ca, s, p - s);
	}

	/**
	 * A method reads the specified resource file from JAR in binary
	 * @param file A name of the resource file of JAD file in a JAR
	 * @return line An array of byte of the specified resource file
	 */
	public byte[] readResource(String file) {
		InputStream is = null;
		ByteArrayOutputStream os = null;
		byte ba[] = null;
		try {
			is = this.getClass().getResourceAsStream(file);
			if (is == null) {
				return ba;
			}
			os = new ByteArrayOutputStream();
			int a;
			while ((a = is.read()) >= 0) {
				os.write(a);
			}
			ba = os.toByteArray();
		} catch (Exception ignore) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception ignore) {
			}
		}
		return ba;
	}

	/**
	 * A method expands ${*} in the vstrigs of the resource files
	 * @param line A string of the the specified resource files
	 * @param midlet An instance of javax.microedition.midlet.MIDlet
	 * @return line An exported string of the specified resource file
	 */
	public String expandProperties(String line, MIDlet midlet) {
		this.buffer.setLength(0);
		int p = 0, a = -1, b = -1;
		String name = null;
		while ((a = line.indexOf("${", p)) != -1) {
			this.buffer.append(line.substring(p, a));
			b = line.indexOf("}", a);
			if (b == -1) {
				this.buffer.append(line.substring(a));
				p = line.length();
				break;
			} else {
				name = line.substring(a + 2, b);
				if (midlet != null && midlet.getAppProperty(name) != null) {
					this.buffer.append(midlet.getAppProperty(name));
				} else if (name.equals("app.locale")) {
					this.buffer.append(this.locale);
				}
				p = b + 1;
			}
		}
		this.buffer.append(line.substring(p));
		return this.buffer.toString();
	}

	/**
	 * A method obtains a value corresping the key in the section of resource files
	 * @param key A name of the key of the resource files
	 * @return value A value corresping the specified key in the section of resource files
	 */
	public String getValue(String key) {
		try {
			if (key == null){
  	            throw new NullPointerException("key is null");
			} else if (key.indexOf(".") == -1) {
				return this.getValueAt(key, 0);
			} else {
				String section = key.substring(0, key.indexOf("."));
				String item = key.substring(key.indexOf(".") + 1, key.length());
				String keys[] = null;
				if (this.sections.get(section) == null) {
					return "null: " + key;
				} else {
					keys = (String[])this.sections.get(section);
               		for (int i = 0; i < keys.length; i++) {
						if (keys[i].indexOf("=") == -1) {
							continue;
						} else if (keys[i].substring(0, keys[i].indexOf("=")).trim().equals(item)) {
							return keys[i].substring(keys[i].indexOf("=") + 1, keys[i].length()).trim();
						}
					}
				}
				return "null: " + key;
			}
		} catch (Exception ignore) {
			return "error: " + key;
		}
	}

	/**
	 * A method obtains the value at the given position in a section of resource files
	 * @param section A name of the section of the resource files
	 * @param index A position of the entry in the section
	 * @return value A value of the entry at the specified position in the section
	 */
	public String getValueAt(String section, int index) {
		try {
			if (section == null){
  	            throw new NullPointerException("key is null");
			} else {
				String keys[] = null;
				if (this.sections.get(section) == null) {
					return "null: " + section  + "[" + index + "]";
				} else {
					keys = (String[])this.sections.get(section);
               		if (index >= keys.length) {
               			return "out: " + section + "[" + index + "]";
               		} else if (keys[index].indexOf("=") == -1) {
               			return keys[index];
               		} else {
               			return keys[index].substring(keys[index].indexOf("=") + 1, keys[index].length()).trim();
               		}
				}
			}
		} catch (Exception ignore) {
			return "error: " + section  + "[" + index + "]";
		}
	}
}
