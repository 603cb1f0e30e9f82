/*
 * Derives a language, a browser name with major version, and an operating-system label from
 * User-Agent and Accept-Language header values. All work happens in the constructor; the getters
 * only return stored results, and a platform or terminal that matches nothing stays null. Both
 * arguments must be non-null, since each is searched with indexOf.
 */
package com.zenvalia.kiron;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPHeaderParser
{
	private String userAgent = null;
	private String language = null;
	private String platform = null;
	private String terminal = null;
	
	public HTTPHeaderParser(String userAgent, String acceptLanguage)
	{
		this.userAgent = userAgent;
		setLanguage(acceptLanguage);
		setTerminal(userAgent);
		setPlatform(userAgent);
	}

	private void setPlatform(String userAgent)
	{
		// Tests use > 0, so a token at index 0 is not detected, and matching here is
		// case-sensitive, unlike setTerminal.
		boolean isWindowsNT40 = userAgent.indexOf("WinNT4.0") > 0;
		boolean isWindowsNT = userAgent.indexOf("Windows NT") > 0;
		boolean isWindows95 = userAgent.indexOf("Windows 95") > 0;
		boolean isWindows98 = userAgent.indexOf("Windows 98") > 0;
		boolean isWindows2000 = userAgent.indexOf("Windows NT 5.0") > 0;
		boolean isWindowsXP = userAgent.indexOf("Windows NT 5.1") > 0;
		boolean isWindows2003 = userAgent.indexOf("Windows NT 5.2") > 0;
		boolean isWindowsVista = userAgent.indexOf("Windows NT 6.0") > 0;
		boolean isWindowsCE = userAgent.indexOf("Windows CE") > 0;
		boolean isLinux = userAgent.indexOf("Linux") > 0;
		boolean isSunOS = userAgent.indexOf("SunOS") > 0;
		boolean isFreeBSD = userAgent.indexOf("FreeBSD") > 0;
		boolean isMac = userAgent.indexOf("Mac") > 0;
		boolean isPalmOS = userAgent.indexOf("PalmOS") > 0;
		boolean isNokia6630 = userAgent.indexOf("Nokia 6630") > 0;
		
		// First match wins, so "Linux" is tested before "Mac" and a string holding both gives
		// Linux.
		if(isWindowsNT40) platform = "Win NT";
		else if(isWindows95) platform = "Win 95";
		else if(isWindows98) platform = "Win 98";
		else if(isWindows2000) platform = "Win 2000";
		else if(isWindowsXP) platform = "Win XP";
		else if(isWindows2003) platform = "Win 2003";
		else if(isWindowsVista) platform = "Win Vista";
		// generic NT only after the specific NT versions
		else if(isWindowsNT) platform = "Win NT";
		else if(isWindowsCE) platform = "Win CE";
		else if(isLinux) platform = "Linux";
		else if(isSunOS) platform = "Sun OS";
		else if(isFreeBSD) platform = "FreeBSD";
		else if(isMac) platform = "Mac";
		else if(isPalmOS) platform = "Palm OS";
		else if(isNokia6630) platform = "Nokia 6630";
	}

	private void setTerminal(String userAgent)
	{
		// Lowercased so the tokens below match in any case.
		userAgent = userAgent.toLowerCase();

		// Takes the first run of digits after a token, so "msie 7.0" yields 7 and "firefox/3.6"
		// yields 3.
		Pattern versionPattern = Pattern.compile("([0-9])+");
	
		int index;
		
		// Every block below overwrites terminal, so the last matching token wins: a string with
		// both "mozilla/5.0" and "firefox/3.0" ends as "Firefox 3", and "msie" overrides all the
		// others.
		index = userAgent.indexOf("mac");
		if(index >= 0)
		{
			terminal = "Mac";
			
			Matcher matcher = versionPattern.matcher(userAgent.substring(index));
			if(matcher.find())
				terminal = terminal + " " + matcher.group();			
		}

		index = userAgent.indexOf("mozilla");
		if(index >= 0)
		{
			terminal = "Mozilla";
			
			Matcher matcher = versionPattern.matcher(userAgent.substring(index));
			if(matcher.find())
				terminal = terminal + " " + matcher.group();			
		}
	
		index = userAgent.indexOf("safari");
		if(index >= 0)
		{
			terminal = "Safari";
			
			// Looks for "version" anywhere in the string, not only after "safari"; without it the
			// name has no number.
			index = userAgent.indexOf("version");
			if(index >= 0)
			{
				Matcher matcher = versionPattern.matcher(userAgent.substring(index));
				if(matcher.find())
					terminal = terminal + " " + matcher.group();
			}
		}
		
		index = userAgent.indexOf("opera");
		if(index >= 0)
		{
			terminal = "Opera";
			
			// Prefers the number after "version" when present, otherwise the one after "opera".
			int vIndex = userAgent.indexOf("version");
			if(vIndex >= 0) index = vIndex;
			
			Matcher matcher = versionPattern.matcher(userAgent.substring(index));
			if(matcher.find())
				terminal = terminal + " " + matcher.group();
		}
				
		index = userAgent.indexOf("netscape");
		if(index >= 0)
		{
			terminal = "Netscape";
			
			Matcher matcher = versionPattern.matcher(userAgent.substring(index));
			if(matcher.find())
				terminal = terminal + " " + matcher.group();			
		}
		
		index = userAgent.indexOf("firefox");
		if(index >= 0)
		{
			terminal = "Firefox";
			
			Matcher matcher = versionPattern.matcher(userAgent.substring(index));
			if(matcher.find())
				terminal = terminal + " " + matcher.group();			
		}
	
		index = userAgent.indexOf("msie");
		if(index >= 0)
		{
			terminal = "IE";
			 
			Matcher matcher = versionPattern.matcher(userAgent.substring(index));
			if(matcher.find())
				terminal = terminal + " " + matcher.group();
		}
	}
	
	private void setLanguage(String acceptLanguage)
	{
		// Keeps the first comma-separated entry as it is: "en-us,en;q=0.5" gives "en-us", and a
		// string with no comma is kept whole.
		int index = acceptLanguage.indexOf(",");
		language = (index >= 0) ? acceptLanguage.substring(0, index) : acceptLanguage;
	}
	
	public String getUserAgent() 
	{
		return userAgent;
	}
	
	public String getTerminal() 
	{
		return terminal;
	}
	
	public String getLanguage()
	{
		return language;
	}

	public String getPlatform() 
	{
		return platform;
	}
}
