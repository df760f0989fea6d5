/*
 * Builds a JNDI Reference with driver, URL, user and password, as context.xml resource attributes
 * arrive, and hands it to each of three decoding factories. Each returned pool must open a
 * connection and answer SELECT 1. DES-encrypted values are produced here with the key from
 * DESUtils, and AES ones through TestEnv.aes, each wrapped as ENC(...). A successful query shows
 * that the factory replaced the wrapped values with the plain credentials before connecting.
 */
package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import ks.fintech.framework.initEnc.DESUtils;

import org.junit.jupiter.api.Test;

/** The three factories of context.xml, called as Tomcat calls them, with ENC(...) user and password. */
public class DecodeDataSourceFactoryTest {
	/**
	 * DES in ECB mode with PKCS5 padding over the UTF-8 bytes, each output byte written as two
	 * lowercase hex digits. For example, "wolf" is 4 bytes and pads to one 8-byte block, giving 16
	 * hex characters inside ENC(...).
	 */
	private static String des(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(DESUtils.hex2byte(DESUtils.getSecert_Key()))));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return "ENC(" + hex + ")";
	}

	private static void connects(ObjectFactory factory, String user, String password) throws Exception {
		Reference ref = new Reference("javax.sql.DataSource");
		ref.add(new StringRefAddr("driverClassName", "org.mariadb.jdbc.Driver"));
		ref.add(new StringRefAddr("url", "jdbc:mariadb://127.0.0.1:3307/wolf?sessionVariables=sql_mode=ORACLE"));
		ref.add(new StringRefAddr("username", user));
		ref.add(new StringRefAddr("password", password));
		// Name context and environment are null, so the factory works only from the Reference's
		// address entries.
		DataSource ds = (DataSource) factory.getObjectInstance(ref, null, null, null);
		try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery("SELECT 1 FROM dual")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		} finally {
			// DataSource declares no close method, so it is called by reflection; being in
			// finally, it releases the pool even when the query fails.
			ds.getClass().getMethod("close").invoke(ds);
		}
	}

	@Test
	void encValuesAreDecodedBeforeThePoolConnects() throws Exception {
		// The two DES factories get identical input, so each is checked on the same decoding path,
		// and the AES factory gets its own cipher text.
		connects(new DecodeDruidDataSourceFactory(), des("wolf"), des("wolf"));
		connects(new DecodeAES256DruidDataSourceFactory(), "ENC(" + TestEnv.aes("wolf") + ")", "ENC(" + TestEnv.aes("wolf") + ")");
		connects(new DecodeDataSourceFactory(), des("wolf"), des("wolf"));
	}
}
