package com.renvilia.jdk.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base64 in the standard alphabet with '=' padding and no line breaks. Stored password hashes are
 * encodeBytes(digest), so the encoding must not change.
 */
public class Base64 {

private Base64() {
}

public static String encodeBytes(byte[] bytes) {
	return java.util.Base64.getEncoder().encodeToString(bytes);
}

/**
 * Decodes Base64 text; line breaks and other characters outside the alphabet (e.g. XML
 * whitespace) are ignored.
 */
public static byte[] decode(String s) {
	return java.util.Base64.getMimeDecoder().decode(s);
}

/**
 * Java-serialises the object and encodes the bytes.
 */
public static String encodeObject(Serializable o) throws IOException {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
		oos.writeObject(o);
	}
	return encodeBytes(bos.toByteArray());
}

/**
 * Inverse of encodeObject.
 */
public static Object decodeToObject(String s) throws IOException, ClassNotFoundException {
	try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decode(s)))) {
		return ois.readObject();
	}
}

}
