/*
 * CopsServer: a plain stand-in for the COPS office-automation (workflow) server, so that the tallera
 * library can be run and tested where the real server can't be had. It is not that server and holds
 * no workflow engine: it speaks the library's wire and answers each command the library sends from a
 * small in-memory state, seeded with user 602 (login Admin, password 1, 管理员) and user 603 (Lisi, 2,
 * 李四), each in a department with a post.
 *
 * Start: java stubs/CopsServer.java PORT [CHARSET]     (listens on 127.0.0.1; CHARSET defaults to GBK)
 * Wire:  a 12-byte header of three little-endian ints (type, size, each), then size bytes of the
 *        command, such as [ip].[0.0.602.0.0.0].GetUseInfo(); the reply has the same header, then
 *        TTTTTTTT;data (00000000 is success, any other type an error whose data is the message).
 *        An argument in 'quotes' keeps its commas and parentheses, with '' for a quote in it.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CopsServer {

	private static final String OK = "00000000";
	private static final String ERROR = "00000001";
	private static final Pattern CMD = Pattern.compile("\\[[^\\]]*\\]\\.(?:\\[([^\\]]*)\\]\\.)?([^(]+)(.*)", Pattern.DOTALL);
	private static final Pattern SQL = Pattern.compile("\\s*update\\s+OA2_USER\\s+set\\s+US_STATE\\s*=\\s*(\\d+)\\s+where\\s+US_IDENT\\s*=\\s*(\\d+)\\s*", Pattern.CASE_INSENSITIVE);

	private static Charset m_oCharset;
	// departments and posts: {id, text, department of the post}
	private static List<String[]> m_lDept = new ArrayList<String[]>();
	private static List<String[]> m_lPost = new ArrayList<String[]>();
	private static List<User> m_lUser = new ArrayList<User>();
	// values per "user.key"
	private static Map<String, String> m_mValue = new HashMap<String, String>();
	// agents: index -> {user, record}
	private static Map<Integer, String[]> m_mAgent = new LinkedHashMap<Integer, String[]>();
	// flow log per document (slid): {user, act, task, text}
	private static Map<String, List<String[]>> m_mLog = new HashMap<String, List<String[]>>();
	// hung tasks as "slid,task"
	private static Set<String> m_sHang = new HashSet<String>();
	private static Map<String, Integer> m_mCoder = new HashMap<String, Integer>();
	private static int m_nAgent = 0;
	private static int m_nFile = 0;

	private static class User {
		int nCode;
		String sName;
		String sPswd;
		String sText;
		String sDept;
		String sPost;
		int nState = 0;
		String sOnly = UUID.randomUUID().toString();

		User(int nCode, String sName, String sPswd, String sText, String sDept, String sPost) {
			this.nCode = nCode;
			this.sName = sName;
			this.sPswd = sPswd;
			this.sText = sText;
			this.sDept = sDept;
			this.sPost = sPost;
		}
	}

	public static void main(String[] args) throws IOException {
		m_oCharset = Charset.forName(args.length > 1 ? args[1] : "GBK");
		m_lDept.add(new String[] { "D1", "\u529e\u516c\u5ba4" });
		m_lDept.add(new String[] { "D2", "\u8d22\u52a1\u5904" });
		m_lPost.add(new String[] { "P1", "\u4e3b\u4efb", "D1" });
		m_lPost.add(new String[] { "P2", "\u4f1a\u8ba1", "D2" });
		m_lUser.add(new User(602, "Admin", "1", "\u7ba1\u7406\u5458", "D1", "P1"));
		m_lUser.add(new User(603, "Lisi", "2", "\u674e\u56db", "D2", "P2"));
		ServerSocket oServer = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("CopsServer on 127.0.0.1:" + args[0] + ", " + m_oCharset);
		while (true) {
			java.net.Socket oSocket = oServer.accept();
			new Thread(() -> serve(oSocket)).start();
		}
	}

	// one connection carries many requests, one after the other
	private static void serve(java.net.Socket oSocket) {
		try (java.net.Socket s = oSocket) {
			DataInputStream iStream = new DataInputStream(s.getInputStream());
			OutputStream oStream = s.getOutputStream();
			byte[] byteHead = new byte[12];
			while (true) {
				try {
					iStream.readFully(byteHead);
				} catch (EOFException e) {
					return;
				}
				byte[] byteData = new byte[ByteBuffer.wrap(byteHead).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
				iStream.readFully(byteData);
				String sCmd = new String(byteData, m_oCharset);
				String[] aReply = answer(sCmd);
				System.out.println(sCmd + " -> " + aReply[0]);
				byte[] byteBody = (aReply[0] + ";" + aReply[1]).getBytes(m_oCharset);
				ByteBuffer oBuf = ByteBuffer.allocate(12 + byteBody.length).order(ByteOrder.LITTLE_ENDIAN);
				oBuf.putInt(0).putInt(byteBody.length).putInt(byteBody.length).put(byteBody);
				oStream.write(oBuf.array());
				oStream.flush();
			}
		} catch (IOException e) {
			System.out.println("connection closed: " + e.getMessage());
		}
	}

	private static synchronized String[] answer(String sCmd) {
		Matcher m = CMD.matcher(sCmd.trim());
		if (!m.matches()) {
			return error("bad command: " + sCmd);
		}
		try {
			int nUser = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).split("\\.")[2]);
			String sMethod = m.group(2).trim();
			List<String> lGroup = new ArrayList<String>();
			String sRest = m.group(3);
			int nDepth = 0, nStart = 0;
			boolean bQuote = false;
			for (int i = 0; i < sRest.length(); i++) {
				char c = sRest.charAt(i);
				if (c == '\'') {
					bQuote = !bQuote;
				} else if (bQuote) {
					continue;
				} else if (c == '(' && nDepth++ == 0) {
					nStart = i + 1;
				} else if (c == ')' && --nDepth == 0) {
					lGroup.add(sRest.substring(nStart, i));
				}
			}
			if (bQuote || nDepth != 0) {
				return error("bad command: " + sCmd);
			}
			if (sMethod.toLowerCase().startsWith("print[")) {
				return print(sMethod, lGroup);
			}
			return answer(nUser, sMethod.toLowerCase(), lGroup);
		} catch (RuntimeException e) {
			return error(e.toString());
		}
	}

	private static String[] answer(int nUser, String sMethod, List<String> lGroup) {
		String[] aArg = args(lGroup, 0);
		String sSlid = arg(lGroup, 0, 0);
		String sTask = arg(lGroup, 0, 1);
		User oUser;
		StringBuilder sb = new StringBuilder();
		switch (sMethod) {
		case "login":
			for (User u : m_lUser) {
				if (u.sName.equals(aArg[0]) && u.sPswd.equals(arg(lGroup, 0, 1)) && u.nState != 2) {
					return ok("[{\"User\":\"" + u.nCode + "\",\"Text\":" + json(u.sText) + ",\"Only\":\"" + u.sOnly + "\"}]");
				}
			}
			return error("wrong login name or password, or the user is disabled");
		case "getuseinfo":
			oUser = user(nUser);
			return ok("[{\"Name\":" + json(oUser.sText) + ",\"Code\":" + json(oUser.sName) + "}]");
		case "getvalue":
			return ok(m_mValue.getOrDefault(nUser + "." + aArg[0], ""));
		case "setvalue":
			m_mValue.put(nUser + "." + aArg[0], unquote(group(lGroup, 1)));
			return ok("");
		case "getalluser":
			for (User u : m_lUser) {
				if (u.nState != 2) {
					sb.append(sb.length() > 0 ? "," : "").append("{\"id\":\"" + u.nCode + "\",\"text\":" + json(u.sText) + ",\"name\":" + json(u.sName) + "}");
				}
			}
			return ok("[" + sb + "]");
		case "getmytask":
			oUser = user(Integer.parseInt(aArg[0]));
			for (String[] aPost : m_lPost) {
				if (aPost[0].equals(oUser.sPost)) {
					sb.append("{\"id\":" + json(aPost[0]) + ",\"text\":" + json(aPost[1]) + "}");
				}
			}
			return ok("[" + sb + "]");
		case "flowtest":
			for (String[] aDept : m_lDept) {
				sb.append(sb.length() > 0 ? "," : "").append("{\"id\":" + json(aDept[0]) + ",\"text\":" + json(aDept[1]) + ",\"children\":[");
				String sSep = "";
				for (String[] aPost : m_lPost) {
					if (aPost[2].equals(aDept[0])) {
						sb.append(sSep + "{\"id\":" + json(aPost[0]) + ",\"text\":" + json(aPost[1]) + "}");
						sSep = ",";
					}
				}
				sb.append("]}");
			}
			return ok("[" + sb + "]");
		case "addagent":
			m_mAgent.put(++m_nAgent, new String[] { aArg[0], "{\"Index\":\"" + m_nAgent + "\",\"User\":" + json(aArg[0])
					+ ",\"Agent\":" + json(String.join(",", Arrays.copyOfRange(aArg, 1, aArg.length)))
					+ ",\"Task\":" + json(group(lGroup, 1)) + ",\"Start\":" + json(arg(lGroup, 2, 0))
					+ ",\"End\":" + json(arg(lGroup, 2, 1)) + ",\"Remark\":" + json(arg(lGroup, 2, 2))
					+ ",\"Extra\":" + json(group(lGroup, 3)) + "}" });
			return ok(String.valueOf(m_nAgent));
		case "getagent":
			for (String[] aAgent : m_mAgent.values()) {
				if (aAgent[0].equals(String.valueOf(nUser)) && aAgent[1].contains(group(lGroup, 0).trim())) {
					sb.append(sb.length() > 0 ? "," : "").append(aAgent[1]);
				}
			}
			return ok("[" + sb + "]");
		case "delagent":
			if (m_mAgent.remove(Integer.parseInt(aArg[0])) == null) {
				return error("no agent " + aArg[0]);
			}
			return ok(aArg[0]);
		case "flowsend":
			for (String[] aDept : m_lDept) {
				sb.append(sb.length() > 0 ? "," : "").append(node(aDept[0], false, aDept[1])).append(",\"children\":[");
				String sSep = "";
				for (User u : m_lUser) {
					if (u.sDept.equals(aDept[0]) && u.nState != 2) {
						sb.append(sSep + node(String.valueOf(u.nCode), true, u.sText) + "}");
						sSep = ",";
					}
				}
				sb.append("]}");
			}
			return ok("[" + sb + "]");
		case "flowtran":
			if (m_sHang.contains(sSlid + "," + sTask)) {
				return error("task " + sTask + " is hung");
			}
			return ok("[{\"Task\":" + json(sTask) + ",\"Log\":\"" + log(sSlid).size() + "\"}]");
		case "sendcommit":
		case "tachsendcommit":
		case "backcommit":
			log(sSlid).add(new String[] { String.valueOf(nUser), sMethod, sTask, String.join(",", Arrays.copyOfRange(aArg, Math.min(2, aArg.length), aArg.length)) });
			return ok(String.valueOf(log(sSlid).size()));
		case "flowlog":
			return ok(logJson(sSlid));
		case "flowsave":
			String sText = "";
			for (String[] aLog : log(sSlid)) {
				if (aLog[2].equals(sTask)) {
					sText = aLog[3];
				}
			}
			return ok("[{\"Task\":" + json(sText) + "}]");
		case "getflow":
			return ok("[{\"Flow\":" + json(aArg[0]) + ",\"Log\":" + logJson(arg(lGroup, 0, 4)) + "}]");
		case "taskhang":
			if (!m_sHang.add(sSlid + "," + sTask)) {
				return error("task " + sTask + " is hung already");
			}
			log(sSlid).add(new String[] { String.valueOf(nUser), sMethod, sTask, "" });
			return ok(sTask);
		case "taskfree":
			if (!m_sHang.remove(sSlid + "," + sTask)) {
				return error("task " + sTask + " is not hung");
			}
			log(sSlid).add(new String[] { String.valueOf(nUser), sMethod, sTask, "" });
			return ok(sTask);
		case "updaterole":
		case "refreshflow":
			return ok(group(lGroup, 0));
		case "getcoder":
			m_mCoder.merge(aArg[0], 1, Integer::sum);
			return ok("[{\"form\":[{\"obj\":[{\"value\":" + json(aArg[0] + "-" + m_mCoder.get(aArg[0])) + "}]}]}]");
		case "serveraddfile":
			return addFile(group(lGroup, 0).trim());
		case "addaffixfile":
			return addFile(arg(lGroup, 0, 3));
		case "addfile":
			return addFile(arg(lGroup, 1, 0));
		case "addsign":
			for (int i = 3; i < aArg.length; i++) {
				if (!new File(aArg[i]).exists()) {
					return error("no file " + aArg[i]);
				}
			}
			return ok("[{\"User\":" + json(aArg[0]) + ",\"Name\":" + json(aArg[1]) + ",\"Mark\":" + json(aArg[2])
					+ ",\"Files\":" + json(String.join(",", Arrays.copyOfRange(aArg, 3, aArg.length))) + "}]");
		case "sqlexecute":
			Matcher m = SQL.matcher(group(lGroup, 0));
			if (!m.matches()) {
				return error("sql not applied: " + group(lGroup, 0));
			}
			int nRows = 0;
			for (User u : m_lUser) {
				if (u.nCode == Integer.parseInt(m.group(2))) {
					u.nState = Integer.parseInt(m.group(1));
					nRows++;
				}
			}
			return ok(String.valueOf(nRows));
		case "ping":
			return ok("");
		default:
			return error("unknown command " + sMethod);
		}
	}

	// print['NAME'](args)...(wh): NAME's extension decides the kind
	private static String[] print(String sMethod, List<String> lGroup) {
		String sName = sMethod.substring(sMethod.indexOf('[') + 1, sMethod.lastIndexOf(']')).replace("'", "");
		boolean bWH = !lGroup.isEmpty() && lGroup.get(lGroup.size() - 1).trim().equals("wh");
		StringBuilder sBase = new StringBuilder();
		for (int i = 0; i < lGroup.size() - (bWH ? 1 : 0); i++) {
			for (String s : args(lGroup, i)) {
				if (!s.isEmpty()) {
					sBase.append('_').append(s);
				}
			}
		}
		int nDot = sName.lastIndexOf('.');
		sBase.insert(0, nDot < 0 ? sName : sName.substring(0, nDot));
		switch (nDot < 0 ? "" : sName.substring(nDot).toLowerCase()) {
		case "":
			return ok(sBase + ".pdf" + (bWH ? "?w=794&&h=1123" : ""));
		case ".doc":
			return ok(sBase + ".doc");
		case ".htm":
			return ok("<div class=\"print\">" + sBase + "</div>");
		default:
			return error("no print kind for " + sName);
		}
	}

	private static User user(int nCode) {
		for (User u : m_lUser) {
			if (u.nCode == nCode) {
				return u;
			}
		}
		throw new IllegalArgumentException("no user " + nCode);
	}

	private static List<String[]> log(String sSlid) {
		return m_mLog.computeIfAbsent(sSlid, k -> new ArrayList<String[]>());
	}

	private static String logJson(String sSlid) {
		StringBuilder sb = new StringBuilder();
		for (String[] aLog : log(sSlid)) {
			sb.append(sb.length() > 0 ? "," : "").append("{\"User\":" + json(aLog[0]) + ",\"Act\":" + json(aLog[1])
					+ ",\"Task\":" + json(aLog[2]) + ",\"Text\":" + json(aLog[3]) + "}");
		}
		return "[" + sb + "]";
	}

	private static String node(String sId, boolean bLeaf, String sText) {
		return "{\"id\":" + json(sId) + ",\"leaf\":" + bLeaf + ",\"text\":" + json(sText) + ",\"data\":" + json(sId)
				+ ",\"fway\":\"" + (bLeaf ? 1 : 0) + "\",\"subm\":\"" + (bLeaf ? 1 : 0) + "\"";
	}

	private static String[] addFile(String sPath) {
		if (!new File(sPath).exists()) {
			return error("no file " + sPath);
		}
		return ok(String.valueOf(++m_nFile));
	}

	private static String group(List<String> lGroup, int nGroup) {
		return nGroup < lGroup.size() ? lGroup.get(nGroup) : "";
	}

	// the arguments of a group, split on the commas outside 'quotes', each unquoted
	private static String[] args(List<String> lGroup, int nGroup) {
		List<String> lArg = new ArrayList<String>();
		String sGroup = group(lGroup, nGroup);
		boolean bQuote = false;
		int nStart = 0;
		for (int i = 0; i <= sGroup.length(); i++) {
			if (i == sGroup.length() || (sGroup.charAt(i) == ',' && !bQuote)) {
				lArg.add(unquote(sGroup.substring(nStart, i)));
				nStart = i + 1;
			} else if (sGroup.charAt(i) == '\'') {
				bQuote = !bQuote;
			}
		}
		return lArg.toArray(new String[0]);
	}

	// 'text' is text, with '' for a quote in it; spaces around an argument are dropped
	private static String unquote(String s) {
		s = s.trim();
		if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
			return s.substring(1, s.length() - 1).replace("''", "'");
		}
		return s;
	}

	private static String arg(List<String> lGroup, int nGroup, int nArg) {
		String[] aArg = args(lGroup, nGroup);
		return nArg < aArg.length ? aArg[nArg] : "";
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String[] ok(String sData) {
		return new String[] { OK, sData };
	}

	private static String[] error(String sMessage) {
		return new String[] { ERROR, sMessage };
	}
}
