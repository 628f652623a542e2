/*
 * Keeps a list of source files and directories to mirror into a destination tree, and syncs that
 * tree against the list recorded at the last install. Callers set the source and destination
 * bases, then build the list with add and remove. updateJS loads the previous record from
 * installed.ini under a root and runs syncWith, which deletes files no longer listed, creates
 * directories and copies changed files. It then writes the current list back as the new record.
 * Each entry also records the size and whole-second modification time of its copy, so later runs
 * can tell unchanged or locally edited files apart.
 */
package com.syretec.server.integration;

import com.syretec.javux.misc.FileFuns;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.javux.util.SortMap;
import com.syretec.server.instance.JavuServerInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IntegrationFiles implements IntegrationConst {

  // Flags

  public final static int NORMAL= 0;
  /**
   * Low bits are options the caller may combine: NOT_OVERWRITE keeps any existing destination
   * file, and KEEP_MODIFIED spares an obsolete file whose size or time differs from its record.
   */
  public final static int NOT_OVERWRITE= 1;
  public final static int KEEP_MODIFIED= 2;

  /**
   * Internal marker passed by remove so that add deletes entries instead of setting them.
   */
  private final static int REMOVE= 512;
  /**
   * Set as the whole flags value of directory nodes and tested with ==, so it is never combined
   * with other bits.
   */
  public final static int DIRECTORY= 4096;
  /**
   * Sends the file through copyCustomFile instead of the built-in skip/copy choice.
   */
  public final static int CUSTOM= 256;

  // Custom Copy Result

  public static final int COPY_DONE= 1;
  /**
   * Results of copyCustomFile, read by the switch at the end of the copy loop in syncWith.
   */
  public static final int COPY_SKIP= 2;
  public static final int COPY_ERROR= -1;

  // PropTree Tags

  private final static String DEST_BASE_PATH= "destBasePath";
  /**
   * Tag names of the tree written by saveList and read by loadList.
   */
  private final static String FILE= "file";
  private final static String DIR= "dir";
  private final static String DEST= "dest";
  private final static String FLAGS= "flags";

  private final static String SIZE= "size";
  private final static String MODIFIED= "modified";
  private final static String DEST_SRC_REL= "destSrcRel";

  // Virtual Nodes

  class Node {
    /**
     * Path relative to the source base; also the key of the node in input.
     */
    String path;

    /**
     * Destination relative to the destination base, or null to reuse path.
     */
    String dest;

    int flags;

    // Comparison data

    long modified;

    /**
     * Size and second-truncated time of the last copy; both are 0 until a copy or a loaded record
     * sets them.
     */
    long size;

    public Node(String _path, String _dest, int _flags) {
      path= _path;
      dest= _dest;
      flags= _flags;
    }

    public String getDest() {
      return (dest!=null ? dest : path);
    }
  }

  // Members

  private SortMap input=
    new SortMap();

  /**
   * All three are joined by plain string concatenation, so a base must end with a separator when
   * paths follow it.
   */
  private String srcBasePath;
  private String destBasePath;
  private boolean destSrcRel;

  // Load and Save String from/to file

  public static String readFileAsString(String filePath, String charset) {
    try {
      // Tries the named charset, then ISO-8859-1, then the platform default, so a bad or null
      // charset name still yields a reader. Any IOException, including a missing file, gives null.
      FileInputStream fis= new FileInputStream(filePath);
      try {
      InputStreamReader in= null;
      try {
        if(charset!=null) in= new InputStreamReader(fis, charset);
      } catch(UnsupportedEncodingException ex) { in= null; }
      try {
        if(in==null) in= new InputStreamReader(fis, "ISO-8859-1");
      } catch (UnsupportedEncodingException ex) { in= null; }
      if(in==null) in= new InputStreamReader(fis);

      StringBuffer sb= new StringBuffer();
      int ch;
      while((ch=in.read())!=-1) sb.append((char)ch);
      in.close();
      return sb.toString();
      } finally { fis.close(); }
    }
    catch(IOException ex) {
      return null;
    }
  }

  public static boolean saveStringAsFile(String filePath, String charset, String fileText) {
    try {
      // Same charset fallback as readFileAsString. Any IOException gives false, and the file may
      // then be left partly written.
      FileOutputStream fos= new FileOutputStream(filePath);
      try {
      OutputStreamWriter out= null;
      try {
        if(charset!=null) out= new OutputStreamWriter(fos, charset);
      } catch(UnsupportedEncodingException ex) { out= null; }
      try {
        if(out==null) out= new OutputStreamWriter(fos, "ISO-8859-1");
      } catch (UnsupportedEncodingException ex) { out= null; }
      if(out==null) out= new OutputStreamWriter(fos);

      out.write(fileText);
      out.close();
      return true;
      } finally { fos.close(); }
    }
    catch(IOException ex) {
      return false;
    }
  }

  // Utils

  private static SimpleDateFormat timeFormat= null;

  private static SimpleDateFormat getTimeFormat() {
    if(timeFormat==null) {
      // Created once and shared; SimpleDateFormat is not thread-safe, so it is used only from the
      // synchronized parseTime and formatTime.
      timeFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    return timeFormat;
  }

  private synchronized static long parseTime(String timeText) {
    if(timeText==null) return 0;
    DateFormat df= getTimeFormat();
    try {
      // Accepts either the formatted date or a plain millisecond number, and truncates to whole
      // seconds (1234567 becomes 1234000) to match the saved format's precision. Null or
      // unparsable text gives 0.
      Date d= df.parse(timeText);
      if(d!=null) return d.getTime()/1000*1000;
    }
    catch(ParseException ex) {}
    try {
      if(timeText==null) return 0;
      return Long.parseLong(timeText)/1000*1000;
    }
    catch(NumberFormatException ex) {
      return 0;
    }
  }

  private synchronized static String formatTime(long time) {
    // Zero maps to null, which parseTime reads back as 0, so unset times survive a save and load.
    if(time==0) return null;
    return getTimeFormat().format(new Date(time));
  }

  private static long getLastModified(File f) {
    // Truncated like parseTime so a fresh disk time compares equal to one read back from the saved
    // list.
    return f.lastModified()/1000*1000;
  }

  // Set base directories

  public void setSrcBase(String _srcBasePath) {
    srcBasePath= _srcBasePath;
  }

  public void setDestBase(String _destBasePath, boolean _destSrcRel) {
    destBasePath= _destBasePath;
    destSrcRel= _destSrcRel;
  }

  public String getDestBase() {
    // With destSrcRel the destination base is read as relative to the source base: a source base
    // "/www/" and destination "chat/" give "/www/chat/".
    return destSrcRel ?
      srcBasePath + destBasePath : destBasePath;
  }

  // Add Node files

  public void add(String src, String dest, int flags) {
    // Paths are given with '/' and stored with the platform separator.
    src= src.replace('/', File.separatorChar);
    dest= dest.replace('/', File.separatorChar);
    File f= new File(srcBasePath+src);
    boolean removing= (flags&REMOVE)!=0;
    // A path that is neither a file nor a directory is ignored.
    if(f.isFile()) {
      if(!removing) input.set(
        src, new Node(src, dest, flags)
      );
      else input.remove(src);
    }
    else
    if(f.isDirectory()) {
      // Directory nodes always get DIRECTORY in place of the caller's flags. With an empty dest
      // the directory's own node is skipped, but its contents are still walked.
      if(dest.length()>0) {
        if(!removing) input.set(
          src, new Node(src, dest, DIRECTORY)
        );
        else input.remove(src);
      }

      String fileList[]= f.list();
      // Each child keeps the caller's flags; under an empty dest a child's destination is just its
      // name.
      for(int i= 0; i<fileList.length; i++)
        add(
          src + File.separatorChar + fileList[i],
          dest.length()>0 ?
            dest + File.separatorChar + fileList[i] : fileList[i],
          flags
        );
    }
  }

  public void remove(String src) {
    // An empty dest with REMOVE walks the same tree as add and drops every file entry found.
    add(src, "", REMOVE);
  }

  public void addAppletResources(JavuServerInstance jjServer, String basePath) {
    // Maps the four resource folders under basePath in the destination.
    add("webinst/jars", basePath+"jars", NORMAL);
    add("skin", basePath+"skin", NORMAL);
    add("lang", basePath+"lang", NORMAL);
    add("emoticons", basePath+"emoticons", NORMAL);
  }

  public int copyCustomFile(
    String src, String dest, boolean destIsFile, boolean customCmp
  ) {
    // customCmp is true when the destination already matches the source in time and length, so the
    // default skips it.
    if(customCmp) return COPY_SKIP;
    return FileFuns.copyFile(src, dest) ?
      COPY_DONE : COPY_ERROR;
  }

  // Save installed files list

  public void saveList(String propFile) {
    PropTree root= new PropTree();
    root.addString(DEST_BASE_PATH, destBasePath);
    root.addBoolean(DEST_SRC_REL, destSrcRel);

    for(int i= 0; i<input.size(); i++) {
      Node node= (Node)input.value(i);
      // Paths are written with '/' so the record stays readable on another platform.
      PropTree child= new PropTree(
        node.flags!=DIRECTORY ? FILE : DIR, node.path.replace(
          File.separatorChar, '/'
        )
      );
      if(node.dest!=null) {
        child.setString(
          DEST, node.dest.replace(File.separatorChar, '/')
        );
      }
      if(node.flags!=DIRECTORY) {
        // Flags are written only when not NORMAL, and size and time only for files.
        if(node.flags!=NORMAL) {
          child.setInteger(FLAGS, node.flags);
        }
        child.setString(SIZE, node.size+"");
        child.setString(MODIFIED, formatTime(node.modified));
      }
      root.addChild(child);
    }

    PropTreeDocWriter xw= new PropTreeDocWriter();
    xw.setRelativeDots(2);
    xw.setIndent(" ");
    xw.save(propFile, root);
  }

  // Load installed files list

  public void loadList(String propFile) {
    PropTree root= new PropTree();
    PropTreeDocReader xr= new PropTreeDocReader();
    xr.load(propFile, root);

    destBasePath= root.getString(DEST_BASE_PATH);
    // A record without destBasePath leaves this list empty, so a later sync finds nothing
    // obsolete.
    if(destBasePath==null) return;
    destBasePath= destBasePath.replace('/', File.separatorChar);
    destSrcRel= root.getBoolean(DEST_SRC_REL);

    // Directories are loaded before files; both end up keyed by source path in input.
    PropTree dirs[]= root.getChilds(DIR);
    for(int i= 0; dirs!=null && i<dirs.length; i++) {
      String src= dirs[i].getString().replace('/', File.separatorChar);
      String dest= dirs[i].getString(DEST);
      if(dest!=null) dest= dest.replace('/', File.separatorChar);
      input.set(
        src, new Node(
          src, dest, DIRECTORY
        )
      );
    }

    PropTree files[]= root.getChilds(FILE);
    for(int i= 0; files!=null && i<files.length; i++) {
      String src= files[i].getString().replace('/', File.separatorChar);
      String dest= files[i].getString(DEST);
      if(dest!=null) dest= dest.replace('/', File.separatorChar);
      Node node= new Node(src, dest, files[i].getInteger(FLAGS));
      input.set(src, node);
      node.size= parseLong(files[i].getString(SIZE));
      node.modified= parseTime(files[i].getString(MODIFIED));
    }
  }

  private static long parseLong(String s) {
    try { return s!=null ? Long.parseLong(s) : 0; }
    catch(NumberFormatException ex) { return 0; }
  }

  public String syncWith(IntegrationFiles instList) {

    // Both lists are compared by absolute destination path, so entries match even when source
    // paths or bases differ.
    String thisDestBase= getDestBase();

    // Join Nodes of destination

    SortMap installedByDest= new SortMap();
    String otherDestBase= instList.getDestBase();
    for(int i= 0; i<instList.input.size(); i++) {
      Node otherNode= (Node)instList.input.value(i);
      installedByDest.set(
        otherDestBase + otherNode.getDest(), otherNode
      );
    }

    // Take over size and time of still listed files, keep only obsolete ones

    for(int i= 0; i<input.size(); i++) {
      Node node= (Node)input.value(i);
      int instIdx= installedByDest.find(
        thisDestBase + node.getDest()
      );
      if(instIdx!=-1) {
        Node otherNode= (Node)installedByDest.value(instIdx);
        node.modified= otherNode.modified;
        node.size= otherNode.size;
        installedByDest.remove(instIdx);
      }
      installedByDest.remove(
        thisDestBase + node.getDest()
      );
    }

    // Remove unsynced destination files from old file list

    for(int i= 0; i<installedByDest.size(); i++) {
      Node node= (Node)installedByDest.value(i);
      if(node.flags==DIRECTORY) continue;
      File f= new File(
        otherDestBase + node.getDest()
      );
      // With KEEP_MODIFIED an obsolete file is deleted only when its size and truncated time still
      // equal the record, so files changed on disk since the install are kept.
      if((node.flags&KEEP_MODIFIED)!=0) {
        if(!(node.size==f.length() &&
             node.modified==getLastModified(f))) continue;
      }
      f.delete();
    }
    // Remove empty directories

    for(int i= installedByDest.size()-1; i>=0; i--) {
      Node node= (Node)installedByDest.value(i);
      if(node.flags!=DIRECTORY) continue;
      File f= new File(
        otherDestBase + node.getDest()
      );
      // File.delete removes only empty directories, so one that still holds kept files stays.
      f.delete();
    }

    // Create current directory

    File f= new File(getDestBase());
    // The destination base is created first so that files placed straight under it can be copied.
    if(!f.exists()) {
      f.mkdirs();
    }

    // Create sub directories.

    for(int i= 0; i<input.size(); i++) {
      Node node= (Node)input.value(i);
      if(node.flags==DIRECTORY) {
        String dest= thisDestBase + node.getDest();
        f= new File(dest);
        if(!f.exists()) {
          f.mkdirs();
        }
      }
    }

    // Copy Files

    for(int i= 0; i<input.size(); i++) {
      Node node= (Node)input.value(i);
      if(node.flags==DIRECTORY) continue;
      String dest= thisDestBase + node.getDest();
      String src= srcBasePath + node.path;
      f= null;
      File destF= new File(dest);
      File srcF;
      boolean destIsFile= destF.isFile();
      int copyRes;
      boolean customCmp= false;
      if(destIsFile) {
        srcF = new File(src);
        // Compares full millisecond times and lengths of the existing destination and the source.
        customCmp= destF.lastModified()==srcF.lastModified() &&
                   destF.length()==srcF.length();
      }
      if((node.flags&CUSTOM)!=0) {
        copyRes= copyCustomFile(src, dest, destIsFile, customCmp);
      }
      else
      if(destIsFile && (customCmp || (node.flags&NOT_OVERWRITE)!=0)) {
        copyRes= COPY_SKIP;
      }
      else {
        if(FileFuns.copyFile(src, dest)) {
          copyRes= COPY_DONE;
        }
        else copyRes= COPY_ERROR;
      }

      switch(copyRes) {
        case COPY_DONE:
          File resultFile= new File(dest);
          // Record what was actually written so the next sync can recognise the copy as unchanged.
          node.size= resultFile.length();
          node.modified= getLastModified(resultFile);
          break;
        case COPY_SKIP:
          break;
        case COPY_ERROR:
          // Stops at the first failed copy; later files in the list are not handled in this run.
          return dest; // Report this file on error
      }
    }
    return null;
  }

  // Static help

  public static String getInstFile(String root) {
    // root must end with a separator.
    return root+"webinst"+File.separator+"installed.ini";
  }

  // Sync files with the list installed under root

  public String updateJS(String root) {
    String instFile= getInstFile(root);
    IntegrationFiles oldList= new IntegrationFiles();
    oldList.loadList(instFile);
    // The old record's bases are read from the file, with root set as source base so a relative
    // destination resolves against root.
    oldList.setSrcBase(root);
    String errorFile= syncWith(oldList);
    // The current list replaces the record even when a copy failed.
    saveList(instFile);
    if(errorFile!=null) return errorFile;
    return null;
  }

  // Remove Installed JS Files

  public static void removeInstalledFiles(String root) {
    // An empty list synced against the record finds every installed entry obsolete, so the sync
    // only deletes files and directories, then saves an empty record.
    IntegrationFiles removeList= new IntegrationFiles();
    removeList.setSrcBase(root);
    removeList.setDestBase("", true);
    removeList.updateJS(root); // No copies here
  }
}
