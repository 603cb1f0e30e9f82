/*
 * Command-line tool that connects to a peer, sends one administrative command through
 * KironRuntimeProxy, and then prints the peer's status. Arguments are host, port and command; an
 * unknown or incomplete command prints the usage text and connects to nothing.
 */
package com.zenvalia.kiron;

import com.zenvalia.kiron.rmi.RMIClient;

import java.text.DecimalFormat;
import java.util.Properties;

public class ConsoleClient
{
	public static void main(String[] args)
	{
		// Host and port come first, so fewer than three arguments cannot name a command.
		if(args.length < 3)
		{
			printUsage();
		}
		else if(args[2].equals("status"))
		{
			KironRuntimeProxy kironRuntimeProxy = init(args[0], args[1]);
			printStatus(kironRuntimeProxy);
		}
		else if(args[2].equals("gc"))
		{
			KironRuntimeProxy kironRuntimeProxy = init(args[0], args[1]);
			kironRuntimeProxy.gc();
			
			// Status is printed after each command, so the output shows the peer's state as of
			// just after the command returned.
			printStatus(kironRuntimeProxy);
		}
		else if(args[2].equals("clearTasks"))
		{
			KironRuntimeProxy kironRuntimeProxy = init(args[0], args[1]);
			kironRuntimeProxy.clearAllTasks();
			
			printStatus(kironRuntimeProxy);
		}
		else if(args[2].equals("resetPool"))
		{
			KironRuntimeProxy kironRuntimeProxy = init(args[0], args[1]);
			kironRuntimeProxy.resetThreadPool();
			
			printStatus(kironRuntimeProxy);
		}
		else if(args[2].equals("http"))
		{
			// http and tcp need a fourth argument; only "enable" turns the connector on, and any
			// other word, not just "disable", turns it off.
			if(args.length < 4)
			{
				printUsage();
			}
			else
			{
				if(args[3].equals("enable"))
				{
					KironRuntimeProxy kironRuntimeProxy = init(args[0], args[1]);
					kironRuntimeProxy.enableHTTP(true);
					
					printStatus(kironRuntimeProxy);
				}
				else
				{
					KironRuntimeProxy kironRuntimeProxy = init(args[0], args[1]);
					kironRuntimeProxy.enableHTTP(false);
					
					printStatus(kironRuntimeProxy);
				}
			}
		}
		else if(args[2].equals("tcp"))
		{
			if(args.length < 4)
			{
				printUsage();
			}
			else
			{
				if(args[3].equals("enable"))
				{
					KironRuntimeProxy kironRuntimeProxy = init(args[0], args[1]);
					kironRuntimeProxy.enableKRouterTCP(true);
					
					printStatus(kironRuntimeProxy);
				}
				else
				{
					KironRuntimeProxy kironRuntimeProxy = init(args[0], args[1]);
					kironRuntimeProxy.enableKRouterTCP(false);
					
					printStatus(kironRuntimeProxy);
				}
			}
		}
		else
		{
			printUsage();
		}
	}

	private static void printUsage()
	{
		System.out.println("---- USAGE ----");
		System.out.println("ConsoleClient hostname port [OPTIONS]");
		System.out.println("OPTIONS:");
		System.out.println("\tstatus - print peer status");
		System.out.println("\tgc - force peer garbage collection");
		System.out.println("\tclearTasks - clear tasks queue");
		System.out.println("\tresetPool - reset peer dispatch thread pool");
		System.out.println("\thttp enable - enable HTTP requests");
		System.out.println("\thttp disable - disable HTTP requests");
		System.out.println("\ttcp enable - enable TCP requests");
		System.out.println("\ttcp disable - disable TCP requests");
	}
	
	private static void printStatus(KironRuntimeProxy kironRuntimeProxy)
	{
		// Groups thousands with commas, so 48000 prints as 48,000.
		DecimalFormat nf = new DecimalFormat("###,###,###");
		
		System.out.println("-------- STATUS --------");
		System.out.println("Processors: " + kironRuntimeProxy.availableProcessors());
		System.out.println("Tasks Queue: " + kironRuntimeProxy.currentTasksSize());
		// Used memory is total minus free, fetched by two separate remote calls, divided by 1000:
		// 64,000,000 minus 16,000,000 bytes prints as 48,000 KB.
		System.out.println("Used memory: " + nf.format((kironRuntimeProxy.totalMemory() - kironRuntimeProxy.freeMemory()) / 1000) + " KB");
		System.out.println("HTTP connector enabled: " + kironRuntimeProxy.isHTTPEnabled());
		System.out.println("TCP connector enabled: " + kironRuntimeProxy.isKRouterTCPEnabled());
		System.out.println("-------- STATUS --------");
	}
	
	/**
	 * Configures the peer for a TCP connection to the given host and port, then builds the proxy
	 * over a client for root object "0".
	 */
	private static KironRuntimeProxy init(String host, String port)
	{
		// properties used by clients
		Properties kpeerProperties = new Properties();
		kpeerProperties.put("connectionType", "tcp");
		kpeerProperties.put("KIP", "VDHCP");
		kpeerProperties.put("KRouter.IP", host);
		kpeerProperties.put("KRouter.port", port);
		Peer.initialize(kpeerProperties);
		
		// root object
		RMIClient rmiClient = new RMIClient("0");
		
		// Kiron Runtime
		KironRuntimeProxy kironRuntimeProxy = new KironRuntimeProxy(rmiClient, -1);
		
		return kironRuntimeProxy;
	}
}
