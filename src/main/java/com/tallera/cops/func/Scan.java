/*
 * Receives one chunk of an uploaded file as an XML message, decodes its base64 payload and appends
 * it to a file under sRealPath. When the chunk is marked last, it reports the finished file to the
 * server. The first match of each namespaced element (file, fileName, fileSize, fileUuid, time) is
 * read. Chunks for the same name and uuid build up in arrival order because every write appends.
 */
package com.tallera.cops.func;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.iface.UserInfor;
import com.tallera.cops.utility.ReqServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import java.util.Base64;

public class Scan
{
	public static String recvData(UserInfor pInfor, String sRealPath, InputStream ins) 
			throws DocumentException, IOException
	{
		SAXReader xmlReader = new SAXReader();
		try {
			// Rejecting DOCTYPE declarations stops the parser from accepting entity definitions. A
			// SAXException from setting the feature is rethrown as DocumentException.
			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}

		Document document = xmlReader.read(ins);
		
		if (document == null) return "";
		
		Map map = new HashMap();

		map.put("xmlns", "http://tempuri.org/");

		XPath xPath = document.createXPath("//xmlns:file");
		xPath.setNamespaceURIs(map);
		List list = xPath.selectNodes(document);
		// A missing element makes list.get(0) throw IndexOutOfBoundsException.
		Element ele = (Element) list.get(0);
		String sValue = ele.attributeValue("dt");
		// Any dt other than "bin.base64" returns "" without writing. The MIME decoder accepts line
		// breaks inside the payload.
		if (!sValue.equals("bin.base64"))
		{
			return "";
		}

		sValue = ele.getStringValue();

		Base64.Decoder decoder = Base64.getMimeDecoder();

		byte[] bValue = decoder.decode(sValue);

		xPath = document.createXPath("//xmlns:fileName");
		xPath.setNamespaceURIs(map);
		list = xPath.selectNodes(document);
		ele = (Element) list.get(0);
		String sName = ele.getStringValue();

		int iPos = 0;
		xPath = document.createXPath("//xmlns:fileSize");
		xPath.setNamespaceURIs(map);
		list = xPath.selectNodes(document);
		ele = (Element) list.get(0);
		sValue = ele.getStringValue();

		xPath = document.createXPath("//xmlns:fileUuid");
		xPath.setNamespaceURIs(map);
		list = xPath.selectNodes(document);
		ele = (Element) list.get(0);
		String sUuid = ele.getStringValue();
		
		xPath = document.createXPath("//xmlns:time");
		xPath.setNamespaceURIs(map);
		list = xPath.selectNodes(document);
		ele = (Element) list.get(0);
		String sTime = ele.getStringValue();
		
		// sFile keeps the last backslash: "C:\dir\b.txt" gives "\b.txt", and a bare "b.txt" gets
		// one prepended.
		String sFile = "\\" + sName;
		iPos = sName.lastIndexOf("\\");
		if (iPos > 0) {
			sFile = sName.substring(iPos);
		}
		if (sUuid.equals("")) {
			sUuid = "Temp";
		}
		else {
			String[] sarray = sUuid.split(",");
			if (sarray.length > 1) {
				if (sarray[1].equals("")) {
					sUuid = sarray[0];
				}
				else {
					sUuid = sarray[0] + "\\" + sarray[1];
				}
			}
			else {
				sUuid = sarray[0];
			}
		}
		
		String path = sRealPath + "\\" + sUuid;
		// 文件须在 sRealPath 目录之内
		if (!new File(path + sFile).getCanonicalPath().startsWith(new File(sRealPath).getCanonicalPath() + "\\")) {
			throw new IOException("path outside " + sRealPath + ": " + path + sFile);
		}
		File fDir = new File(path);
		if (!fDir.exists()) {
			fDir.mkdirs();
		}
		path = path + sFile;

		// append the received chunk to the end of the file
		RandomAccessFile randomFile = new RandomAccessFile(path, "rw");
		randomFile.seek(randomFile.length());
		randomFile.write(bValue);
		randomFile.close();
		
		// "-1" marks the last chunk
		if (sTime.equals("-1")) {
			// Only the final chunk triggers ServerAddFile with the full path and returns the
			// server's m_sText. Earlier chunks return "".
			String data = "[" + pInfor.m_sAddr + "].[0.0." + pInfor.m_nCode
					+ ".0.0.0].ServerAddFile(" + path + ")";
			SvrResult oSvrResult = ReqServer.getDataString(data);
			return oSvrResult.m_sText;
		}
		
		return "";
	}
}
