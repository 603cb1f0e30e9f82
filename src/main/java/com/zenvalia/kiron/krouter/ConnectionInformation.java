/*
 * Holds the details of one connection between a peer and the KRouter: address, KIP, language,
 * platform, terminal, connection type and two flags. Most fields can be changed after
 * construction, and the object is Serializable with only String and boolean fields.
 */
package com.zenvalia.kiron.krouter;

import java.io.Serializable;

/**
 * <p>
 * The <code>ConnectionInformation</code> contains all the information
 * to identify a <code>Connection</code> of the peer and the KRouter.
 * </p>
 */
public class ConnectionInformation
       implements Serializable
{

  private String iP;
  /**
   * Read through getKIP by Peer.getKip and by BrowserKRouterConnection.disposed, which removes the
   * sockets of that KIP.
   */
  private String kIP;
  private boolean firstConnection;
  private String language;
  private String platform;
  private String terminal;
  /**
   * The constructor does not set this, so it stays false until setConnected is called.
   */
  private boolean connected;
  /**
   * Set only by the constructor; getType is its one accessor and there is no setter.
   */
  private String connectionType;
  
  public ConnectionInformation(String iP,
                               String kIP,
                               boolean firstConnection,
                               String language,
                               String platform,
                               String terminal,
                               String connectionType)
  {
    this.iP = iP;
    this.kIP = kIP;
    this.firstConnection = firstConnection;
    this.language = language;
    this.platform = platform;
    this.terminal = terminal;
    this.connectionType = connectionType;
  }
  
  public String getIP() 
  {
    return iP;
  }
  
  public void setIP(String iP)
  {
    this.iP = iP;
  }
  
  public String getKIP()
  {
    return kIP;
  }
  
  public void setKIP(String kIP)
  {
    this.kIP = kIP;
  }
  
  public boolean isFirstConnection() 
  {
    return firstConnection;
  }
  
  public void setFirstConnection(boolean firstConnection) 
  {
    this.firstConnection = firstConnection;
  }
  
  public String getLanguage() 
  {
    return language;
  }
  
  public void setLanguage(String language) 
  {
    this.language = language;
  }
  
  public String getPlatform()
  {
    return platform;
  }
  
  public void setPlatform(String platform)
  {
    this.platform = platform;
  }
  
  public String getTerminal()
  {
    return terminal;
  }
  
  public void setTerminal(String terminal)
  {
    this.terminal = terminal;
  }
  
  public String toString()
  {
    // Leaves out firstConnection, connected and the connection type, so objects differing only in
    // those print the same.
    return "IP: " + iP + 
           ", KIP: " + kIP + 
           ", language: " + language + 
           ", platform: " + platform + 
           ", terminal: " + terminal;
  }

  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }
  
  public boolean isConnected()
  {
    return connected;
  }
  
  public String getType()
  {
    return connectionType;
  }
}
