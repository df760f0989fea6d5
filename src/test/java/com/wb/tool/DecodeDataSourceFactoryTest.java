package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import ks.fintech.framework.initEnc.DESUtils;

import org.junit.jupiter.api.Test;

/** The three factories of context.xml, called as Tomcat calls them, with ENC(...) user and password. */
public class DecodeDataSourceFactoryTest {
	private static String des(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(DESUtils.hex2byte(DESUtils.getSecert_Key()))));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return "ENC(" + hex + ")";
	}

	private static String aes(String text) throws Exception {
		byte[] data = new byte[16];
		new SecureRandom().nextBytes(data);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] key = MessageDigest.getInstance("SHA-256").digest(AES256.password.getBytes(StandardCharsets.UTF_8));
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[16 + body.length];
		System.arraycopy(data, 0, all, 0, 16);
		System.arraycopy(body, 0, all, 16, body.length);
		return "ENC(" + Base64.getEncoder().encodeToString(all) + ")";
	}

	private static void connects(ObjectFactory factory, String user, String password) throws Exception {
		Reference ref = new Reference("javax.sql.DataSource");
		ref.add(new StringRefAddr("driverClassName", "org.mariadb.jdbc.Driver"));
		ref.add(new StringRefAddr("url", "jdbc:mariadb://127.0.0.1:" + System.getProperty("db.port", "3307")
				+ "/wolf?sessionVariables=sql_mode=ORACLE"));
		ref.add(new StringRefAddr("username", user));
		ref.add(new StringRefAddr("password", password));
		DataSource ds = (DataSource) factory.getObjectInstance(ref, null, null, null);
		try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery("SELECT 1 FROM dual")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		} finally {
			ds.getClass().getMethod("close").invoke(ds);
		}
	}

	@Test
	void encValuesAreDecodedBeforeThePoolConnects() throws Exception {
		connects(new DecodeDruidDataSourceFactory(), des("wolf"), des("wolf"));
		connects(new DecodeAES256DruidDataSourceFactory(), aes("wolf"), aes("wolf"));
		connects(new DecodeDataSourceFactory(), des("wolf"), des("wolf"));
	}
}
