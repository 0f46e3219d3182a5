package com.selraRen.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XmlTest {

	@Test
	public void missingChildIsNull() throws Exception {
		String s = "<document><surveys><rows><row><sid><![CDATA[12]]></sid></row></rows></surveys></document>";
		Xml doc = new Xml(new ByteArrayInputStream(s.getBytes("UTF-8")), "document");
		assertNull(doc.child("questions"));
		Xml row = doc.child("surveys").child("rows").children("row").get(0);
		assertEquals("12", row.optChild("sid").content());
		assertFalse(row.option("admin"));
	}
}
