/*
 * Sends agent (delegation) commands to the server at the user's address and returns its reply data
 * or a success flag. Each method builds a command of the form
 * "[addr].[0.0.code.0.0.0].Method(args)", passes it to ReqServer, and reads the SvrResult; no
 * state is kept between calls. getMyTask type 1 also flattens a two-level id/text tree from the
 * reply into a list of pairs.
 */
package com.tallera.cops.support;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.iface.UserInfor;
import com.tallera.cops.utility.ReqServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class AgentSupport {
	
	public String getAgentUser(UserInfor userInfor,int nAgentedUser){
		String sXmli="["+userInfor.m_sAddr+"].[0.0."+userInfor.m_nCode+".0.0.0].GetAllUser()";
		SvrResult oSvrResult=ReqServer.getDataResult(sXmli);
		return oSvrResult.m_sData;
	}
	
	public String getAgentList(UserInfor userInfor,String sWhere){
		// sWhere goes into the parentheses exactly as given.
		String sXmli="["+userInfor.m_sAddr+"].[0.0."+userInfor.m_nCode+".0.0.0].GetAgent("+sWhere+")";
		SvrResult oSvrResult=ReqServer.getDataResult(sXmli);
		
		return oSvrResult.m_sData;
	}
	
	public String getMyTask(UserInfor userInfor,int nType){
		String sData=null;
		SvrResult oSvrResult;
		String sXmli="";
		// Any nType other than 0 or 1 falls through both cases and returns null.
		switch(nType){
		case 0://取全部岗位信息
			sXmli="["+userInfor.m_sAddr+"].[0.0."+userInfor.m_nCode+".0.0.0].GetMyTask("+userInfor.m_nCode+")";
			oSvrResult=ReqServer.getDataResult(sXmli);
			sData=oSvrResult.m_sData;
			break;
		case 1://只取第二级岗位信息
			StringBuilder sb=new StringBuilder();
			sb.append("[");
			sXmli="["+userInfor.m_sAddr+"].[0.0."+userInfor.m_nCode+".0.0.0].FlowTest(2)";
			oSvrResult=ReqServer.getDataResult(sXmli);
			sData=oSvrResult.m_sData;
		    JSONArray oArray= new JSONArray();
		    String sId;
			String sText;
			JSONObject jObj;
		    // json-lib converts a string holding JSON text into a parsed value when it is added,
		    // so element 0 is the parsed top-level menu array.
		    oArray.add(sData);
			JSONArray oMenu=oArray.getJSONArray(0);
			 for (int i = 0; i < oMenu.size(); i++) { //父菜单数组对象
					jObj=oMenu.getJSONObject(i);
					// Every parent entry must carry a "children" array.
					JSONArray oChild=(JSONArray)jObj.get("children");   //保存子对象
					  for (int j = 0; j < oChild.size(); j++) { //子菜单数组对象
							JSONObject oJson= oChild.getJSONObject(j);
							sId=(String)oJson.get("id");
							sText=(String)oJson.get("text"); 
							// A child with id "7" and text "Audit" appends ['7','Audit'], to the
							// list.
							sb.append("['");
							sb.append(sId+"','"+sText);
							sb.append("'],");
					    }
			  }
			// Removes the trailing comma; a length of 1 means only "[" was written, so no children
			// yields "[]".
			if(sb.length()>1){
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append("]");
			sData=sb.toString();
			break;
		}
		return sData;
	}
	

	public String addAgent(UserInfor userInfor,String sData){
		// The -1 limit keeps trailing empty fields, so "u;t;r;s;e;" gives six entries with an
		// empty sExtra; fewer than six fields throws ArrayIndexOutOfBoundsException.
		String[] dataarr=sData.split(";", -1);
		String dlUser=dataarr[0];
		String dlTask=dataarr[1];
		String remark=dataarr[2];
		String stime=dataarr[3];
		String etime=dataarr[4];
		String sExtra=dataarr[5];
		
		
		// "&" is the inner separator because ";" already splits the fields; users and extra become
		// comma lists and tasks a semicolon list.
		dlUser=dlUser.replace("&",",");
		dlTask=dlTask.replace("&",";");
		sExtra=sExtra.replace("&",",");
		
		String sXmli="["+userInfor.m_sAddr+"].[0.0."+userInfor.m_nCode+".0.0.0].AddAgent("+userInfor.m_nCode+","+dlUser+")("+dlTask+")("+stime+","+etime+","+remark+")("+sExtra+")";
		SvrResult oSvrResult=ReqServer.getDataString(sXmli);
		return oSvrResult.m_sData;
	}
	
	public boolean delAgent(UserInfor userInfor,String sIndex){
		String sXmli="["+userInfor.m_sAddr+"].[0.0."+userInfor.m_nCode+".0.0.0].DelAgent("+sIndex+")";
		SvrResult oSvrResult=ReqServer.getDataResult(sXmli);
		// m_nType 0 is taken as success.
		if(oSvrResult.m_nType==0){
			return true;
		}
		return false;
	}
}
