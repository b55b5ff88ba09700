/*
 * Calls the cops helpers the way a host does, through the process-wide address set once by
 * SocketSupport.setAddr, against a single server that speaks GBK. The server keeps users, saved
 * values, agents and counters in memory for the whole class, so tests see each other's changes.
 * delUserStopsTheLogin disables 603 (Lisi) for good, and any test that logs in as Lisi only passes
 * if it runs first. Most calls reply with a type prefix "TTTTTTTT;", which the helpers strip or
 * keep as each test asserts.
 */
package com.tallera.cops.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallera.CopsStub;
import com.tallera.cops.func.Print;
import com.tallera.cops.func.Scan;
import com.tallera.cops.iface.UserInfor;
import com.tallera.cops.utility.ConverString;
import com.tallera.cops.utility.ReqServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.json.JSONArray;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cops helper jobs, as a host calls them after SocketSupport.setAddr, against the stand-in.
 */
public class CopsSupportTest {
	/**
	 * Address and code 602 of the seeded Admin user, shared by most tests.
	 */
	private static UserInfor infor = new UserInfor();

	@TempDir
	Path dir;

	@BeforeAll
	public static void connect() throws Exception {
		// The server decodes commands and encodes replies in GBK, so the Chinese assertions only
		// pass if the client uses the same charset.
		SocketSupport.setAddr("127.0.0.1", CopsStub.start("GBK"), 15000);
		infor.m_sAddr = "127.0.0.1";
		infor.m_nCode = 602;
	}

	private File[] files(String... aName) throws Exception {
		File[] files = new File[aName.length];
		for (int i = 0; i < aName.length; i++) {
			// Each source file holds its own name as content and lives under an in- prefix, so it
			// never collides with the name the upload saves it as.
			files[i] = Files.writeString(dir.resolve("in-" + aName[i]), aName[i]).toFile();
		}
		return files;
	}

	@Test
	public void loginSaveAndSave2() {
		LoginSupport loginSupport = new LoginSupport();
		// login returns "" on success and the server's message otherwise, and it keeps the reply
		// JSON in sData.
		assertEquals("", loginSupport.login("127.0.0.1", "Admin", "1"));
		String sOnly = JSONArray.fromObject(loginSupport.sData).getJSONObject(0).getString("Only");
		// sKey names the value kept under the user's Only, with Set or Get put in place of %s.
		String sKey = "[127.0.0.1].[0.0.602.0.0.0].%sValue(" + sOnly + ")";
		// Seeds an earlier saved entry, so save must keep it after the new one.
		ReqServer.getDataResult(String.format(sKey, "Set") + "(Lisi☆2☆1☆Admin☆☆0)(0)");
		loginSupport.save("127.0.0.1", "Admin", "1", true, "");
		assertEquals(602, loginSupport.infor.m_nCode);
		assertEquals("管理员", loginSupport.infor.m_sText);
		assertEquals(sOnly, loginSupport.infor.m_sOnly);
		assertEquals("Admin☆1☆1☆Lisi☆2☆1", ReqServer.getDataResult(String.format(sKey, "Get") + "(0)").m_sData);
		// A ')' in the password must survive, because the server splits groups on parentheses
		// outside quotes.
		loginSupport.save("127.0.0.1", "Admin", "1)2", true, "");
		assertEquals("Admin☆1)2☆1☆Lisi☆2☆1", ReqServer.getDataResult(String.format(sKey, "Get") + "(0)").m_sData);
		// save2 rebuilds the user's info from the address and code alone.
		UserInfor userInfor = loginSupport.save2("127.0.0.1", 602);
		assertEquals("Admin", userInfor.m_sName);
		assertEquals("管理员", userInfor.m_sText);
	}

	@Test
	public void wrongLoginReturnsTheServerMessage() {
		assertEquals("wrong login name or password, or the user is disabled", new LoginSupport().login("127.0.0.1", "Admin", "9"));
		// A comma must stay in the password rather than split it into the correct "1" plus an
		// extra argument.
		assertEquals("wrong login name or password, or the user is disabled", new LoginSupport().login("127.0.0.1", "Admin", "1,2"));
	}

	@Test
	public void agents() {
		AgentSupport agentSupport = new AgentSupport();
		assertTrue(agentSupport.getAgentUser(infor, 0).contains("{\"id\":\"602\",\"text\":\"管理员\",\"name\":\"Admin\"}"));
		assertEquals("[{\"id\":\"P1\",\"text\":\"主任\"}]", agentSupport.getMyTask(infor, 0));
		assertEquals("[['P1','主任'],['P2','会计']]", agentSupport.getMyTask(infor, 1));
		// The record's fields are ';'-separated and its lists '&'-separated, and the server shows
		// the lists joined by ',' and ';'; substring(9) cuts the type prefix off the reply to
		// leave the agent index.
		String sIndex = agentSupport.addAgent(infor, "603&602;P1&P2;出差;2026-01-01;2026-01-31;x&y").substring(9);
		assertTrue(agentSupport.getAgentList(infor, "").contains("{\"Index\":\"" + sIndex + "\",\"User\":\"602\",\"Agent\":\"603,602\","
				+ "\"Task\":\"P1;P2\",\"Start\":\"2026-01-01\",\"End\":\"2026-01-31\",\"Remark\":\"出差\",\"Extra\":\"x,y\"}"));
		assertTrue(agentSupport.delAgent(infor, sIndex));
		// The second delete finds no agent, so it returns false.
		assertFalse(agentSupport.delAgent(infor, sIndex));
		// Empty remark and extra fields are accepted too.
		assertTrue(agentSupport.delAgent(infor, agentSupport.addAgent(infor, "603;P1;;2026-01-01;2026-01-31;").substring(9)));
	}

	@Test
	public void fileUploads() throws Exception {
		// The helpers append file names directly to this path, so it ends with '/'.
		String sSave = dir + "/";
		// The picture name is also stored as the user's USERPIC value.
		assertEquals("{success:true,msg:'成功',picPath:'pic.png'}", FileUploadSupport.fileUploadPic(infor, files("pic.png"), new String[] { "pic.png" }, sSave));
		assertEquals("pic.png", ReqServer.getDataResult("[127.0.0.1].[0.0.602.0.0.0].GetValue(USERPIC)(0)").m_sData);
		assertEquals("", FileUploadSupport.fileUploadOffice(files("a.doc"), new String[] { "a.doc" }, sSave, null));
		assertTrue(new File(sSave + "a.doc").exists());
		// When a command is given, it is sent after the save, and ping's empty success keeps the
		// result "".
		assertEquals("", FileUploadSupport.fileUploadOffice(files("b.doc"), new String[] { "b.doc" }, sSave, "[127.0.0.1].[0.0.602.0.0.0].ping()"));
		String sSign = FileUploadSupport.fileUploadSign(files("s1", "s2"), new String[] { "s1", "s2" }, sSave, "602", "127.0.0.1", "602", "签名", "m");
		// Signature files are saved as user-index, here 602-0 and 602-1, and the server echoes
		// their full paths.
		assertEquals("[{\"User\":\"602\",\"Name\":\"签名\",\"Mark\":\"m\",\"Files\":\"" + sSave + "602-0," + sSave + "602-1\"}]", sSign);
		// The test creates ctrl first; the URL then points into ../AffixFiles/ctrl with a numeric
		// name that keeps the extension, or has none when the upload has none.
		new File(sSave + "ctrl").mkdir();
		String sUrl = FileUploadSupport.fileUpload2(files("c.txt"), new String[] { "c.txt" }, sSave, "127.0.0.1", "[0.0.602.0.0.0]", "ctrl", "site", "", "f");
		assertTrue(sUrl.matches("\\.\\./AffixFiles/ctrl/\\d+\\.txt"), sUrl);
		sUrl = FileUploadSupport.fileUpload2(files("readme"), new String[] { "readme" }, sSave, "127.0.0.1", "[0.0.602.0.0.0]", "ctrl", "site", "", "f");
		assertTrue(sUrl.matches("\\.\\./AffixFiles/ctrl/\\d+"), sUrl);
		// Missing folders under the save path are created.
		assertEquals("", FileUploadSupport.fileUploadOffice(files("n.doc"), new String[] { "n.doc" }, sSave + "new/dir/", null));
		assertTrue(new File(sSave + "new/dir/n.doc").exists());
		String sOut = FileUploadSupport.fileUpload("[0.0.602.0.0.0].Upload('AddFile',1)()", files("d.txt"), new String[] { "d.txt" }, sSave, "127.0.0.1");
		// With an empty last group, data is the server's file number; with "done" there, as in the
		// next call, data is "done".
		assertTrue(sOut.matches("\\{success:true,code:'0',data:'\\d+'\\}"), sOut);
		assertEquals("{success:true,code:'0',data:'done'}",
				FileUploadSupport.fileUpload("[0.0.602.0.0.0].Upload('AddFile',1)(done)", files("e.txt"), new String[] { "e.txt" }, sSave, "127.0.0.1"));
		// A quote in the upload name must not break the quoted argument, since the server reads ''
		// as a quote.
		sOut = FileUploadSupport.fileUpload("[0.0.602.0.0.0].Upload('AddFile',1)()", files("f.txt"), new String[] { "O'Brien.txt" }, sSave, "127.0.0.1");
		assertTrue(sOut.matches("\\{success:true,code:'0',data:'\\d+'\\}"), sOut);
	}

	@Test
	public void fileUploadErrors() throws Exception {
		String sSave = dir + "/";
		// Null file and name arrays give success:false.
		assertEquals("{success:false,msg:'未发现文件'}", FileUploadSupport.fileUploadSign(null, null, sSave, "602", "127.0.0.1", "602", "n", "m"));
		// A source file that doesn't exist fails the save.
		assertEquals("{success:false,msg:'文件保存失败'}", FileUploadSupport.fileUploadPic(infor, new File[] { dir.resolve("gone.png").toFile() }, new String[] { "gone.png" }, sSave));
		// fileUploadOffice reports a server error as success:false, while fileUpload reports one
		// as success:true with code '1'.
		assertEquals("{success:false,msg:'unknown command nosuch'}",
				FileUploadSupport.fileUploadOffice(files("a.doc"), new String[] { "a.doc" }, sSave, "[127.0.0.1].[0.0.602.0.0.0].NoSuch()"));
		assertEquals("{success:true,code:'1',data:'unknown command nosuch'}",
				FileUploadSupport.fileUpload("[0.0.602.0.0.0].Upload('NoSuch')()", files("b.txt"), new String[] { "b.txt" }, sSave, "127.0.0.1"));
		// A command without the bracket form and an empty one each get their own message.
		assertEquals("{success:false,msg:'is ok,but no cmd execute'}", FileUploadSupport.fileUpload("Upload", files("c.txt"), new String[] { "c.txt" }, sSave, "127.0.0.1"));
		assertEquals("{success:false,msg:'scmd is null'}", FileUploadSupport.fileUpload("", files("d.txt"), new String[] { "d.txt" }, sSave, "127.0.0.1"));
	}

	@Test
	public void delUserStopsTheLogin() {
		assertEquals("", new LoginSupport().login("127.0.0.1", "Lisi", "2"));
		// delUser answers "yes", and the server's login refuses 603 from then on.
		assertEquals("yes", UserSupport.delUser(603));
		assertEquals("wrong login name or password, or the user is disabled", new LoginSupport().login("127.0.0.1", "Lisi", "2"));
	}

	@Test
	public void printPages() {
		Print print = new Print();
		String sPdf = print.doPrint(infor, "print['report'](a,b)");
		// The server joins the name and arguments with '_', so report(a,b) becomes report_a_b.pdf.
		assertTrue(sPdf.contains("<param name=\"SRC\" value=\"report_a_b.pdf\">"), sPdf);
		assertTrue(sPdf.contains("var w=794;var h=1123;"), sPdf);
		assertTrue(print.doPrint(infor, "print[report](a)").contains("encodeURI('report')"));
		// Unquoted names work too, and a quote inside a name is escaped as \' in the generated
		// script.
		assertTrue(print.doPrint(infor, "print['Bob's report'](a)").contains("encodeURI('Bob\\'s report')"));
		assertTrue(print.doPrint(infor, "print['memo.doc'](a)").contains("'system/print/'+'memo_a.doc', true, \"Word.Document\");"));
		assertTrue(print.doPrint(infor, "print['note.htm'](a)").contains("<body scroll=\"no\" style=\"margin:0px;padding:0px;\"><div class=\"print\">note_a</div></body>"));
		assertTrue(print.doPrint(infor, "").contains("po.Macro = p1;"));
		// GetCoder(PR,1) comes back as PR-1, deep inside the form/obj JSON.
		assertEquals("PR-1", JSONArray.fromObject(print.doPrint2(infor, "GetCoder(PR,1)")).getJSONObject(0)
				.getJSONArray("form").getJSONObject(0).getJSONArray("obj").getJSONObject(0).getString("value"));
	}

	@Test
	public void printErrorsShowTheServerMessage() {
		Print print = new Print();
		// doPrint puts a server error at the end of the page body, while doPrint2 returns the
		// message itself.
		assertTrue(print.doPrint(infor, "print['sheet.xls'](a)").endsWith("no print kind for sheet.xls</body></html>"));
		assertEquals("unknown command nosuch", print.doPrint2(infor, "NoSuch()"));
	}

	/**
	 * The XML a scan client posts; with time 0 the chunk is appended, and with -1 it is appended
	 * and the file added, returning its number.
	 */
	private static ByteArrayInputStream scanXml(String sName, String sBase64, String sTime) {
		return new ByteArrayInputStream(("<?xml version=\"1.0\"?><root xmlns=\"http://tempuri.org/\"><file dt=\"bin.base64\">" + sBase64
				+ "</file><fileName>" + sName + "</fileName><fileSize>9</fileSize><fileUuid>doc1,</fileUuid><time>" + sTime
				+ "</time></root>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void scanAppendsTheChunksAndAddsTheFile() throws Exception {
		assertEquals("", Scan.recvData(infor, dir + "/scan", scanXml("C:\\scan\\page.txt", "YWJj", "0")));
		assertTrue(Scan.recvData(infor, dir + "/scan", scanXml("C:\\scan\\page.txt", "ZGVm\r\nZ2hp", "-1")).matches("\\d+"));
		// The expected path uses backslashes the way Scan builds it; on a Unix file system that is
		// one name directly under dir.
		assertEquals("abcdefghi", Files.readString(Path.of(dir + "/scan\\doc1\\page.txt")));
		assertTrue(Scan.recvData(infor, dir + "/scan", scanXml("page2.txt", "YWJj", "-1")).matches("\\d+"));
		assertEquals("abc", Files.readString(Path.of(dir + "/scan\\doc1\\page2.txt")));
	}

	@Test
	public void requestSupportGetData() {
		// getData picks the job by its first argument, and cmd returns the raw reply with its type
		// prefix.
		assertTrue(RequestSupport.getData("print", infor, "print['report'](a)").contains("value=\"report_a.pdf\""));
		assertEquals("unknown command nosuch", RequestSupport.getData("print2", infor, "NoSuch()"));
		assertEquals("00000000;[{\"Name\":\"管理员\",\"Code\":\"Admin\"}]", RequestSupport.getData("cmd", infor, "[127.0.0.1].[0.0.602.0.0.0].GetUseInfo()"));
	}

	@Test
	public void converStringOnTheGbkPlatform() {
		String sText = "中文abc";
		// Text whose UTF-8 bytes were read as ISO-8859-1 is recovered, and text that is already
		// correct is left alone.
		assertEquals(sText, ConverString.getStringByUnkown(new String(sText.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
		assertEquals(sText, ConverString.getStringByUnkown(sText));
	}
}
