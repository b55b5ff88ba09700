/*
 * Logs a user in by sending text requests to a server, then records who is signed in and the list
 * of remembered accounts. login sends a Login call and, on success, keeps the raw reply in sData.
 * save parses that reply into the UserInfor held in infor and rewrites the stored account list on
 * the server, so it depends on an earlier successful login. save2 instead builds infor from a
 * user-info lookup by code. Single quotes inside quoted arguments are doubled so they cannot end
 * the argument early.
 */
package com.tallera.cops.support;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.iface.UserInfor;
import com.tallera.cops.utility.ReqServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class LoginSupport {
	public String sData;
	public UserInfor infor = null;

	/**
	 * Returns an empty string on success and the server's message text on failure, so callers test
	 * for emptiness rather than null.
	 */
	public String login(String sAddr, String sName, String sPswd) {
		String sXmli = "[" + sAddr + "].[0.0.0.0.0.0].Login('" + sName.replace("'", "''") + "','"
				+ sPswd.replace("'", "''") + "')";
		SvrResult oSvrResult = ReqServer.getDataResult(sXmli);
		if (oSvrResult.m_nType == 0) {
			sData = oSvrResult.m_sData;
			return "";
		} else {
			return oSvrResult.m_sText;
		}
	}

	public String check() {
		return null;
	}

	public String save(String sAddr, String sName, String sPswd, boolean bPswd,
			String sOnlyCookie) {
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(this.sData);
		// sData is read as JSON array text, and its first object supplies User as a decimal
		// string, Text and Only.
		JSONArray jsonData = jsonArray.getJSONArray(0);
		JSONObject jsonObject = jsonData.getJSONObject(0);

		infor = new UserInfor();
		infor.m_nCode = Integer.parseInt((String) jsonObject.get("User"));
		infor.m_sText = (String) jsonObject.get("Text");
		infor.m_sName = sName;

		// A non-empty cookie value takes precedence over the Only value from the login reply.
		if (sOnlyCookie.equals("")) {
			infor.m_sOnly = (String) jsonObject.get("Only");
		} else {
			infor.m_sOnly = sOnlyCookie;
		}

		if (infor.m_sText == null)
			infor.m_sText = sName;
		infor.m_sAddr = sAddr;

		// 组装帐号参数
		String sSave = "";
		// Each saved account is a triple of name, password and flag, and the password slot stays
		// empty when bPswd is false.
		if (bPswd) {
			// 保存密码，格式为“帐号☆密码☆1”
			sSave = sName + "☆" + sPswd + "☆1";
		} else {
			sSave = sName + "☆" + "☆0";
		}
		// 获取原Cookie参数
		String sXmli = "[" + sAddr + "].[0.0." + infor.m_nCode + ".0.0.0].GetValue("
				+ infor.m_sOnly + ")(0)";
		SvrResult oSvrResult = ReqServer.getDataResult(sXmli);
		if (oSvrResult.m_nType == 0) {
			String sValue = oSvrResult.m_sData;
			if (!sValue.equals("")) {
				String[] aValue = sValue.split("☆");
				if (aValue.length > 0) {
					// The stored value is read in whole triples, and any leftover elements are
					// ignored; for example "a☆p☆1☆b☆☆0" splits into 6 parts, giving k = 2.
					int k = aValue.length / 3;
					for (int i = 0; i < k; i++) {
						// Skipping the entry with the same name means the new triple, placed
						// first, replaces it; saving b into the example above gives "b☆☆0☆a☆p☆1".
						if (!aValue[i * 3].equals(sName)) {
							sSave = sSave + '☆';
							sSave = sSave + aValue[i * 3];
							sSave = sSave + '☆';
							sSave = sSave + aValue[i * 3 + 1];
							sSave = sSave + '☆';
							sSave = sSave + aValue[i * 3 + 2];
						}
					}
				}
			}
		}
		// 保存Cookie参数
		sXmli = "[" + sAddr + "].[0.0." + infor.m_nCode + ".0.0.0].SetValue("
				+ infor.m_sOnly + ")('" + sSave.replace("'", "''") + "')(0)";
		ReqServer.getDataResult(sXmli);
		// 完成登录参数保存操作
		return null;
	}

	/**
	 * On failure this only prints the message and returns whatever infor already holds, which is
	 * null if nothing was set before.
	 */
	public UserInfor save2(String sAddr, int nCode) {
		String sXmli = "[" + sAddr + "].[0.0." + nCode + ".0.0.0].GetUseInfo()";
		SvrResult oSvrResult = ReqServer.getDataResult(sXmli);
		if (oSvrResult.m_nType == 0) {
			JSONArray jsonArray = new JSONArray();
			jsonArray.add(oSvrResult.m_sData);
			JSONArray jsonData = jsonArray.getJSONArray(0);
			JSONObject jsonObject = jsonData.getJSONObject(0);

			infor = new UserInfor();
			infor.m_sAddr = sAddr;
			infor.m_nCode = nCode;
			infor.m_sText = (String) jsonObject.get("Name");
			infor.m_sName = (String) jsonObject.get("Code");
			infor.m_sOnly = "";
		} else {
			System.out.println(oSvrResult.m_sText);
		}
		return infor;
	}
}
