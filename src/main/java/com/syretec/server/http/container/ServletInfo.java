package com.syretec.server.http.container;

import com.syretec.javux.util.SortMap;

import javax.servlet.http.HttpServlet;

/**
 * a class for characreristics of a mapping
 */
class ServletInfo {
  /** how it mapps path to a servlet    */
  static public int MAP_EXACT = 1;
  static public int MAP_EXTENSION = 2;
  static public int MAP_PATH = 3;
  static public int MAP_DEFAULT = 4;

  /** name of the servlet  */
  public String name;
  /** class name  */
  public String code;
  /**
   * Init parameters, with lowercased names.
   */
  public SortMap params = new SortMap();
  private String mapping;
  /** rule of the mapping */
  public int mapMode;
  /**
   * Created on the first request and null until it loads and initialises.
   */
  public HttpServlet object;
  
  /**
   * @return the mapping	mapping of a URL path to the servlet
   */
  public String getMapping() {
    return mapping;
  }
  /**
   * @param aMapping	mapping of a URL path to the servlet to set
   */
  public void setMapping(String aMapping) {
    mapping = aMapping;
  }
}
