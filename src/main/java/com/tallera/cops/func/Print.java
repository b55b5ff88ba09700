/*
 * Builds HTML pages for printing. doPrint prefixes the request with the user's m_sAddr and
 * m_nCode. It then renders the request through print1, or returns the print2 page when the data is
 * empty. print1 asks ReqServer for a file reference and strips an optional size suffix after "?".
 * It then emits a page with an embedded viewer object for ".pdf" replies, a document frame for
 * ".doc" replies, or the raw reply otherwise. doPrint2 sends the same prefixed request but returns
 * the server reply directly. print2 ignores its argument and returns a fixed page.
 */
package com.tallera.cops.func;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.iface.UserInfor;
import com.tallera.cops.utility.ReqServer;

public class Print {
	
	/**
	 * For addr "a", code 5 and data "x", the request becomes "[a].[0.0.5.0.0.0].x". A null pData
	 * throws NullPointerException at the equals check.
	 */
	public String doPrint(UserInfor pInfor, String pData)
	{
		String sData;
		if (!pData.equals("")) {
			sData = "[" + pInfor.m_sAddr + "].[0.0."
					+ pInfor.m_nCode + ".0.0.0]." + pData;
			sData = print1(sData);
		}
		else sData = print2("");
		return sData;
	}
	
	/**
	 * A nonzero m_nType returns the server's m_sText, and zero returns m_sData, with no HTML
	 * wrapping.
	 */
	public String doPrint2(UserInfor pInfor, String pData)
	{
		String sData = "[" + pInfor.m_sAddr + "].[0.0."
				+ pInfor.m_nCode + ".0.0.0]." + pData;
		SvrResult oSvrResult = ReqServer.getDataResult(sData);
		if (oSvrResult.m_nType != 0) {
			return oSvrResult.m_sText;
		}
		else {
			return oSvrResult.m_sData;
		}
	}

	public String print1(String pData)
	{
		String sLower = pData.toLowerCase();
		int nPos = 0;
		int nPosE = 0;
		String pmc = "";
		// A missing "print['" makes indexOf return -1, so nPos becomes 6. That is why nPos < 7
		// falls back to the unquoted "print[" form. Positions found in the lowercase copy are used
		// to cut pData, so the case of pmc is kept.
		nPos = sLower.indexOf("print['") + 7;
		nPosE = sLower.indexOf("']", nPos);
		if (nPos < 7) {
			nPos = sLower.indexOf("print[") + 6;
			nPosE = sLower.indexOf("]", nPos);
		}
		// pmc is the text between the opening bracket and its closing "']" or "]"; for example
		// "print['A1']" gives "A1".
		if (nPos > 0 && nPosE > nPos) {
			pmc = pData.substring(nPos, nPosE);
		}
		// pad the request with empty "()" groups so it has three of them before "(wh)"
		int nClose = 0;
		String sPad = "";
		// Every ')' in the request counts, so "...print(x)" has one, gains two "()" and becomes
		// "...print(x)()()(wh)". With three or more, nothing is added.
		for (int i = 0; i < pData.length(); i++)
		{
			if (pData.charAt(i) == ')') nClose++;
		}
		for (int i = 0; i < 3 - nClose; i++) {
			sPad += "()";
		}
		String data = pData + sPad + "(wh)";
		SvrResult oSvrResult = ReqServer.getDataResult(data);
		String sWH = "";
		// Only a successful reply is split, and only when "?" is past position 0. For example
		// "f.pdf?w=800&&h=600" leaves m_sData "f.pdf" and sWH "w=800&&h=600". m_sData is changed
		// in place, so the extension checks and SRC below see it without the suffix.
		if (oSvrResult.m_nType == 0) {
			nPos = oSvrResult.m_sData.indexOf("?");
			if (nPos > 0) {
				sWH = oSvrResult.m_sData.substring(nPos + 1);
				oSvrResult.m_sData = oSvrResult.m_sData.substring(0, nPos);
			}
		}
		
		StringBuffer sHtml = new StringBuffer();
		sHtml.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        sHtml.append("<html>");
        
        {
	        sHtml.append("<head>");
	        sHtml.append("<title>");
	        sHtml.append("打印");
	        sHtml.append("</title>");
	        sHtml.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");

	        // A nonzero type ends the page early with the server's m_sText in place of any viewer.
	        if (oSvrResult.m_nType != 0) {
	        	sHtml.append(oSvrResult.m_sText);
	            sHtml.append("</body>");
	            sHtml.append("</html>");
	            return sHtml.toString();
	        }
	        
	        sHtml.append("<style>");
	        sHtml.append("a:link,a:visited{color:#000; text-decoration:none}");
	        sHtml.append("a:hover{color:#f00; text-decoration:none}");
	        sHtml.append("</style>");
	        sHtml.append("<script type=\"text/javascript\">");
	        sHtml.append("function offset(){");
	        // Backslashes are escaped first so the backslashes added for quotes are not doubled
	        // again. "<" becomes \x3c so the value cannot end the script block, and the result
	        // fits inside a single-quoted JavaScript literal.
	        sHtml.append("window.open('offset.jsp?pmc='+encodeURI('" + pmc.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c") + "'), '_0');");
	        sHtml.append("return;");
	        sHtml.append("}");
	        // These functions act on the element with id "a" declared in the body. zoom starts at
	        // 100 and each click moves it by 10.
	        sHtml.append("function print1(){");
	        sHtml.append("a.Print();");
	        sHtml.append("return;");
	        sHtml.append("}");
	        sHtml.append("function print2(){");
	        sHtml.append("a.printAll();");
	        sHtml.append("return;");
	        sHtml.append("}");
	        sHtml.append("var zoom = 100;");
	        sHtml.append("function zoom1(){");
	        sHtml.append("zoom+=10;");
	        sHtml.append("a.setZoom(zoom);");
	        sHtml.append("return;");
	        sHtml.append("}");
	        sHtml.append("function zoom2(){");
	        sHtml.append("zoom-=10;");
	        sHtml.append("a.setZoom(zoom);");
	        sHtml.append("return;");
	        sHtml.append("}");
	        sHtml.append("</script>");
	        sHtml.append("</head>");
        }
        
        {
	        sHtml.append("<body scroll=\"no\" style=\"margin:0px;padding:0px;\">");
	        // The extension must appear after position 0. ".pdf" is tested before ".doc", so a
	        // reference containing both takes this branch.
	        if (oSvrResult.m_sData.indexOf(".pdf") > 0)
	        {
        		sHtml.append("<div style=\"height:24px;background:LightGrey;\">");
        		sHtml.append("<div style=\"text-align:center;margin-top:4px;font-size:13px;\">");
        		String img = "<img src=\"./images/printer.png\" style=\"margin-bottom:-4px; border:0px;\" />";
				String sLink = "<a href=\"#\" onclick=\"print1()\"><span>" + img + "打印<span></a> ";
                sHtml.append(sLink);
                img = "<img src=\"./images/zoom_in.png\" style=\"margin-bottom:-4px; border:0px;\" />";
				sLink = "<a href=\"#\" onclick=\"zoom1()\"><span>" + img + "放大<span></a> ";
                sHtml.append(sLink);
                img = "<img src=\"./images/zoom_out.png\" style=\"margin-bottom:-4px; border:0px;\" />";
				sLink = "<a href=\"#\" onclick=\"zoom2()\"><span>" + img + "缩小<span></a>";
                sHtml.append(sLink);
                img = "<img src=\"./images/cog.png\" style=\"margin-bottom:-4px; border:0px;\" />";
                sHtml.append("<a href=\"#\" onclick=\"offset()\"><span>" + img + "偏移设置<span></a> ");
                sHtml.append("</div>");
        		sHtml.append("</div>");
		        sHtml.append("<div>");
		        sHtml.append("<object classid=\"clsid:CA8A9780-280D-11CF-A24D-444553540000\" width=\"100%\" height=\"100%\" border=\"1\" id=\"a\" name=\"a\">");
		        sHtml.append("<param name=\"_Version\" value=\"65539\">");
		        sHtml.append("<param name=\"_ExtentX\" value=\"20108\">");
		        sHtml.append("<param name=\"_ExtentY\" value=\"10866\">");
		        sHtml.append("<param name=\"_StockProps\" value=\"0\">");
		        sHtml.append("<param name=\"SRC\" value=\"" + oSvrResult.m_sData + "\">");
		        sHtml.append("</object>");
		        sHtml.append("</div>");
		        sHtml.append("<script language=\"JavaScript\" type=\"text/javascript\">");
                sHtml.append("a.SetShowToolbar(false);");
                int nSizeSet = 0;
                // sWH must split on "&&" into exactly two parts, each emitted as a var
                // declaration. For example "w=800&&h=600" gives "var w=800;var h=600;". The
                // generated check uses h and w, and resets zoom to 100 only when the object's
                // client area exceeds both. Any other shape leaves nSizeSet at 0 and zoom is set
                // to 100 unconditionally.
                if (!sWH.equals("")) {
                	String[] aWH = sWH.split("&&");
                	if (aWH.length == 2) {
                		sHtml.append("var ");
                		sHtml.append(aWH[0]);
                		sHtml.append(";");
                		sHtml.append("var ");
                		sHtml.append(aWH[1]);
                		sHtml.append(";");
                		sHtml.append("var hc = a.clientHeight;");
                		sHtml.append("var wc = a.clientWidth;");
                		sHtml.append("if(hc > h && wc > w){a.setZoom(100);}");
                		nSizeSet = 1;
                	}
                }
                if (nSizeSet == 0) {
                	sHtml.append("a.setZoom(100);");
                }
		        sHtml.append("</script>");
	        }
	        else if (oSvrResult.m_sData.indexOf(".doc") > 0)
	        {
		        sHtml.append("<object classid=\"clsid:00460182-9E5E-11D5-B7C8-B8269041DD57\" codebase=\"dsoframer.ocx#version=2,3,0,1\" width=\"100%\" height=\"100%\" border=\"1\" id=\"a\" name=\"a\">");
		        sHtml.append("<param name=\"_ExtentX\" value=\"16960\">");
		        sHtml.append("<param name=\"_ExtentY\" value=\"13600\">");
		        sHtml.append("<param name=\"BorderColor\" value=\"-2147483632\">");
		        sHtml.append("<param name=\"BackColor\" value=\"-2147483643\">");
		        sHtml.append("<param name=\"ForeColor\" value=\"-2147483640\">");
		        sHtml.append("<param name=\"TitlebarColor\" value=\"-2147483635\">");
		        sHtml.append("<param name=\"TitlebarTextColor\" value=\"-2147483634\">");
		        sHtml.append("<param name=\"BorderStyle\" value=\"1\">");
		        sHtml.append("<param name=\"Titlebar\" value=\"0\">");
		        sHtml.append("<param name=\"Toolbars\" value=\"1\">");
		        sHtml.append("<param name=\"Menubar\" value=\"1\">");
		        sHtml.append("</object>");
		        sHtml.append("<script language=\"JavaScript\" type=\"text/javascript\">");
		        sHtml.append("window.onload = function(){");
		        // For a page path "/app/p.jsp", the href is cut just before "app/p.jsp".
		        // "system/print/" and the server's file reference are then appended, and the file
		        // is opened in the frame once the window has loaded.
		        sHtml.append("a.Open(window.location.href.substring(0,window.location.href.indexOf(window.location.pathname.substring(window.location.pathname.indexOf('/')+1)))+'system/print/'+'" + oSvrResult.m_sData + "', true, \"Word.Document\");");
		        sHtml.append("}");
		        sHtml.append("</script>");
	        }
	        else
	        {
	        	// A reply with neither extension is written straight into the body as markup.
	        	sHtml.append(oSvrResult.m_sData);
	        }
	        sHtml.append("</body>");
	        sHtml.append("</html>");
        }

        return sHtml.toString();
	}
	
	/**
	 * pData is not used. The page reads window.dialogArguments[0] and [1], so it needs to be
	 * opened as a dialog with at least two arguments. Those values and the page address are handed
	 * to the object "po".
	 */
	public String print2(String pData)
	{
		StringBuffer sHtml = new StringBuffer();
		sHtml.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        sHtml.append("<html>");
        
        {
	        sHtml.append("<head>");
	        sHtml.append("<title>");
	        sHtml.append("打印");
	        sHtml.append("</title>");
	        sHtml.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
	        sHtml.append("</head>");
        }
        
        sHtml.append("<body scroll=\"no\">");
        sHtml.append("<OBJECT ID=\"po\" CLASSID=\"CLSID:8B521186-0808-45A8-8C8A-0AA8BE450F4D\" width=100% height=100% ></OBJECT>");
        sHtml.append("<script>");
        sHtml.append("var p1 = window.dialogArguments[0];");
        sHtml.append("var p2 = window.dialogArguments[1];");
        sHtml.append("po.Macro = p1;");
        sHtml.append("po.pdfKey = p2;");
        sHtml.append("po.serverAddr = document.location.href;");
        sHtml.append("</script>");
        sHtml.append("</body>");
        sHtml.append("</html>");

        return sHtml.toString();
	}

}
