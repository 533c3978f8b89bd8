/*
 * Stand-in for the update server's version-check CGI (fenvato.vercheck.cgi), which can't be had here.
 * Run:  java stubs/VersionCheckServer.java PORT LATEST
 * Answers GET /freesoft/cgi-bin97/fenvato.vercheck.cgi?v=X with "MSG=...;" in Shift_JIS, the message
 * worked out by comparing X with LATEST. The program reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 */

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class VersionCheckServer
{
	public static void main(String[] args) throws Exception
	{
		int port=Integer.parseInt(args[0]);
		String latest=args[1];
		HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),port),0);
		server.createContext("/freesoft/cgi-bin97/fenvato.vercheck.cgi", ex->
		{
			String query=ex.getRequestURI().getRawQuery();
			String v=(query!=null && query.startsWith("v=")) ? query.substring(2) : "";
			String msg=compare(v,latest)>=0
				? "ver."+v+" は最新版です。"
				: "新しいバージョン ver."+latest+" が公開されています(現在 ver."+v+")。";
			byte[] body=("MSG="+msg+";").getBytes("Shift_JIS");
			ex.getResponseHeaders().set("Content-Type","text/plain; charset=Shift_JIS");
			ex.sendResponseHeaders(200,body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.out.println("version check stand-in on 127.0.0.1:"+port+", latest ver."+latest);
	}

	/** Compares dotted versions part by part as numbers; a missing or non-numeric part counts as 0. */
	static int compare(String a, String b)
	{
		String[] x=a.split("\\."), y=b.split("\\.");
		for(int i=0; i<Math.max(x.length,y.length); i++)
		{
			int d=Integer.compare(part(x,i),part(y,i));
			if(d!=0) return d;
		}
		return 0;
	}

	static int part(String[] p, int i)
	{
		try { return i<p.length ? Integer.parseInt(p[i]) : 0; }
		catch(NumberFormatException e) { return 0; }
	}
}
