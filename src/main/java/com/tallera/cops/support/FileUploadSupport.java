/*
 * Moves uploaded temporary files into a save directory and then reports them to the server with a
 * command, returning reply text in a single-quoted JSON-like form. All methods except
 * fileUploadSign move files through the private upload helper, which refuses targets outside the
 * given root, creates parent directories, replaces an existing file and moves by rename;
 * fileUploadSign renames directly. fileUploadPic, fileUploadOffice and fileUpload use only the
 * first file, while fileUploadSign and fileUpload2 loop over all of them. fileUpload also parses a
 * caller's command and rebuilds it with the saved path and the original name appended.
 */
package com.tallera.cops.support;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.iface.UserInfor;
import com.tallera.cops.utility.ReqServer;

import java.io.File;
import java.util.UUID;

public class FileUploadSupport {

	// 上传图片
	public static String fileUploadPic(UserInfor userInfor, File[] files, String[] filesFileName,String sSavePath) {
		if (files == null) {
			return "{success:false,msg:'未发现文件'}";
		}
		String outStr = "";
		String fileName;
		File file = files[0]; // 上传的文件;
		fileName = filesFileName[0];
		// The file keeps its original name directly under sSavePath; a name that resolves outside
		// it, such as one starting with "../", makes upload return -1.
		if (upload(sSavePath, sSavePath+fileName, file) != 0) {
			return "{success:false,msg:'文件保存失败'}";
		}
		String InXml = "[" + userInfor.m_sAddr + "].[0.0."
				+ userInfor.m_nCode + ".0.0.0].SetValue(USERPIC)(" + fileName + ")";
		SvrResult oSvrResult = ReqServer.getDataResult(InXml);
		if (oSvrResult.m_nType == 0) {
			outStr = "{success:true,msg:'成功',picPath:'" + fileName + "'}";
		} else {
			outStr = "{success:false,msg:'" + oSvrResult.m_sText + "'}";
		}
		return outStr;
	}
	
	public static String fileUploadOffice(File[] files, String[] filesFileNames,String sSavePath,String execscmd) {
		if (files == null) {
			return "{success:false,msg:'未发现文件'}";
		}
		String outStr = "";
		String fileName;
		File file = files[0]; // 上传的文件;
		fileName = filesFileNames[0];
		if (upload(sSavePath, sSavePath+fileName, file) != 0) {
			return "{success:false,msg:'文件保存失败'}";
		}
		//有命令时在服务端执行
		if(execscmd!=null){
		    SvrResult oSvrResult = ReqServer.getDataResult(execscmd);
		    if (oSvrResult.m_nType != 0) {
		   	   outStr = "{success:false,msg:'" + oSvrResult.m_sText + "'}";
		    }
		}
		return outStr;
	}

	public static String fileUploadSign(File[] files, String[] filesFileName,String sSavePath,String sUser,String sAddr,String sUser2,String signname,String signmark) {
		String sOxml,sIxml;
		if (files == null) {
			return "{success:false,msg:'未发现文件'}";
		}
		// The argument list stays open so each saved path can be appended before it is closed
		// after the loop.
		sIxml="["+sAddr+"].[0.0."+sUser+".0.0.0].AddSign("+sUser2+","+signname+","+signmark;
		for (int i = 0; i < files.length; i++) {
			File file = files[i]; // 上传的文件;
			// The target name comes from sUser2 and the index, e.g. user "u1" and the second file
			// give "u1-1"; null entries are skipped but still use up an index.
			String path = sUser2 +"-"+i;
			if (file != null) {
				File savedFile = new File(sSavePath+ path);
				if (!file.renameTo(savedFile)) {
					return "{success:false,msg:'文件保存失败'}";
				}
				sIxml=sIxml+","+sSavePath+path;
			}
		}
		sIxml=sIxml+")";
	    SvrResult oSvrResult=ReqServer.getDataResult(sIxml);
	    if(oSvrResult.m_nType==0){
			sOxml=oSvrResult.m_sData;

	    }else{
			sOxml="[{'code':'"+oSvrResult.m_sText+"'}]";

	    }
		return sOxml;
	}

	public static String fileUpload2(File[] files, String[] filesFileNames,String sSavePath,String sAddr,String sSign,String sCtrl,String sSite,String sPart,String sFile) {
		if (files == null) {
			return "{success:false,msg:'未发现文件'}";
		}
		String outStr = "";
		File file;
		String fileName;
		String sAllPath;
		String sOxml;
		String sIxml;
		String sRoot = sSavePath;
		// With root "R", ctrl "c" and part "p", files go under "Rc\p" plus the separator and the
		// file name.
		sSavePath = sSavePath+sCtrl;
		if(!"".equals(sPart)){
			sPart.replace("/", "\\");
			sSavePath=sSavePath+"\\";	
		}
		sSavePath=sSavePath+sPart;
		// outStr ends up holding the last file's result, and the first failure stops the loop.
		for (int i = 0; i < files.length; i++) {
			file = files[i]; // 上传的文件;
			fileName = filesFileNames[i];
			sAllPath=sSavePath+File.separator+fileName;
			// Containment is checked against sRoot, not the extended directory.
			if (upload(sRoot, sAllPath, file) != 0) {
				outStr = "{success:false,msg:'文件保存失败'}";
				break;
			}
			sIxml="["+sAddr+"]."+sSign+".AddAffixFile(1,"+sSite+","+sCtrl+","+sAllPath+","+sFile+")";
			SvrResult oSvrResult=ReqServer.getDataResult(sIxml);
		    if(oSvrResult.m_nType==0){
				sOxml=oSvrResult.m_sData;
				// The extension includes the dot: "a.b.pdf" gives ".pdf" and a name with no dot
				// gives "".
				String sExt = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
				if("".equals(sPart)){
					// The server reply serves as the stored base name: ctrl "c", reply "17" and
					// ".pdf" give "../AffixFiles/c/17.pdf" after the slash swap.
					outStr = "..\\AffixFiles\\"+sCtrl+"\\"+sOxml+sExt;
				}else{
					outStr = "..\\AffixFiles\\"+sCtrl+"\\"+sPart +"\\"+sOxml+sExt;
				}
				outStr=outStr.replace("\\", "/");
		    }else{
				// The failure message carries the numeric m_nType, not m_sText.
				outStr   = "{success:false,msg:'"+oSvrResult.m_nType+"'}";
				break;
		    }
		}
		return outStr;
	}

	public static String fileUpload(String scmd,File[] files, String[] filesFileName,String sSavePath,String sAddr) {
		if (files == null) {
			return "{success:false,msg:'未发现文件'}";
		}
		String outStr = "";
		int nPos1,nPos2,n;
		String sname="";
		String sOldName="";
		String filepath;
		String sHead;
		String sArgs;
		String sMethod;
		String sParam;
		String sReply;
		String InXml;
		if(!"".equals(scmd)){
			File file = files[0]; // 上传的文件;
			// Strips any backslash path to keep the original name for the reply, e.g. "C:\d\r.doc"
			// gives "r.doc".
			nPos1=filesFileName[0].lastIndexOf("\\")+1;
			if(nPos1>0){
				sname=filesFileName[0].substring(nPos1);
			}else{
				sname=filesFileName[0];
			}
			sOldName=sname;
			nPos1=filesFileName[0].lastIndexOf(".");
			if(nPos1>0){
				// The random UUID name keeps repeated uploads of the same name from overwriting
				// each other, and the extension is kept.
				sname=UUID.randomUUID().toString()+filesFileName[0].substring(nPos1);
			}else{
				sname=UUID.randomUUID().toString();
			}
			filepath = sSavePath+sname;
			if(upload(sSavePath, filepath, file)!=0){
				return "{success:false,msg:'文件保存失败'}";
			}
			// 拆分命令：sHead 为方法名前的前缀，sArgs 为从 "(" 开始的参数部分
			nPos1=scmd.indexOf("]");
			// Example: "[x].Run('Save',k)(done)" gives sHead "[x]." and sArgs "('Save',k)(done)";
			// the text between them ("Run") is dropped.
			nPos2=scmd.indexOf("(",nPos1);
			nPos1=scmd.indexOf(".",nPos1);
			if(nPos1>0 && nPos2>nPos1){
				sHead=scmd.substring(0,nPos1+1);
				sArgs=scmd.substring(nPos2);
				nPos2=0;
				nPos1=0;
				for(int j1=0;j1<sArgs.length();j1++){
					// Quoted text is skipped so commas or parentheses inside quotes are not
					// counted; an unclosed quote is not skipped.
					if(sArgs.charAt(j1)=='\''){
						n=sArgs.indexOf("'", j1+1);
						if(n>0){
							j1=n;
						}
					}else if(sArgs.charAt(j1)==','){
						 // Only the first comma counts: the text before it is the method name and
						 // the rest up to the first ")" is the parameter list.
						 if(nPos2==0){
							 nPos2=j1;
						 }
					}else if(sArgs.charAt(j1)==')'){
						nPos1=j1;
						break;
					}
				}
				// In the example, the method becomes "Save", the parameters "k" and the trailing
				// group "(done)", producing "[addr].[x].Save(k)('path')('name')".
				if(nPos1>0){
					sParam="";
					sReply=sArgs.substring(nPos1+1);
					if(nPos2>0){
						sMethod=sArgs.substring(0,nPos2);
						sParam=sArgs.substring(nPos2+1,nPos1+1);
						nPos1=sMethod.indexOf("(");
						sMethod=sMethod.substring(nPos1+1);
						nPos2=sParam.lastIndexOf(")");
						sParam=sParam.substring(0,nPos2);
					}else{
						// Without a comma, the whole first group is the method name and the
						// parameters stay empty.
						sMethod=sArgs.substring(0,nPos1);
						nPos1=sMethod.indexOf("(");
						sMethod=sMethod.substring(nPos1+1);
					}
					sMethod=sMethod.trim();
					if(sMethod.length()>0 && sMethod.charAt(0)=='\'' && sMethod.charAt(sMethod.length()-1)=='\''){
						sMethod=sMethod.substring(1,sMethod.length()-1);
					}
					// Single quotes in the path and name are doubled so the quoted literals stay
					// intact.
					InXml="["+sAddr+"]."+sHead+sMethod+"("+sParam+")('"+filepath.replace("'", "''")+"')('"+sOldName.replace("'", "''")+"')";
				    SvrResult oSvrResult=ReqServer.getDataResult(InXml);
				    String sData=oSvrResult.m_sData;
				    if(oSvrResult.m_nType==0){
				    	sReply=sReply.trim();
						// On success, a non-empty trailing group replaces the server data, e.g.
						// "(done)" becomes "done".
						if(!"".equals(sReply) && sReply.charAt(0)=='(' && sReply.charAt(sReply.length()-1)==')'){
							sReply=sReply.substring(1,sReply.length()-1);
						}
						sReply=sReply.trim();
						if(!"".equals(sReply)){
							sData=sReply;
						}
				    }
					// Single quotes in the data become "*sq*" so they do not end the single-quoted
					// data field early.
					sData=sData.replace("'", "*sq*");
					outStr="{success:true"+",code:'"+oSvrResult.m_nType+"',data:'"+sData+"'}";
				}else{
					outStr="{success:false" + ",msg:'is ok,but no cmd execute'}";
				}
			}else{
				outStr="{success:false" + ",msg:'is ok,but no cmd execute'}";
			}
		}else{
			outStr="{success:false" + ",msg:'scmd is null'}";
		}
		return outStr;
	}



	// savepath 须在 sSavePath 目录之内；移动失败时返回 -1
	private static int upload(String sSavePath, String savepath, File file) {
		try {
			// The path must start with the canonical root plus a separator, so the root itself and
			// siblings such as "/up2" next to "/up" are refused.
			if (!new File(savepath).getCanonicalPath().startsWith(new File(sSavePath).getCanonicalPath() + File.separator)) {
				return -1;
			}
			File fdir = new File(savepath).getParentFile();
			if(!fdir.exists()){
				fdir.mkdirs();
			}
			File ffile = new File(savepath);
			// An existing target is deleted first so the move replaces it.
			if(ffile.exists()){
				ffile.delete();
			}
			return file.renameTo(ffile) ? 0 : -1;
		} catch (Exception ex) {
			// Any exception is printed and reported as -1.
			ex.printStackTrace();
		}
		return -1;
	}

}
