/*
 * Answers ServletConfig calls from a ServletInfo, which supplies the servlet's name and init
 * parameters. Each call to getServletContext builds a new ContextImpl over the same container.
 */
package com.syretec.server.http.container;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ConfigImpl implements ServletConfig
{

  ServletContainer container;
  ServletInfo servletInfo;

  public ConfigImpl(ServletContainer container, ServletInfo servletInfo)
  {
    this.container = container;
    this.servletInfo = servletInfo;
  }

  public String getServletName()
  {
    return servletInfo.name;
  }

  public ServletContext getServletContext()
  {
    return new ContextImpl(container);
  }

  public String getInitParameter(String name)
  {
    return (String) servletInfo.params.get(name);
  }

  public Enumeration getInitParameterNames()
  {
    return servletInfo.params.getKeys().elements();
  }
}
