<?php
// The games & chat page of the PHP site: the room list and the applet of the chosen room
// (?room=roomN, else the default room), made from the settings the server writes into
// jj_config.php. The server installs this file under the page name chosen on its admin page and
// keeps it when it is changed.
if (!@include_once(dirname(__FILE__).'/jj_config.php')) include_once(dirname(__FILE__).'/jj_config2.php');
$c= jj_getConfigImpl();

function jj_attr($s)
{
   return htmlspecialchars($s, ENT_QUOTES);
}
?>
<!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN">
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Games &amp; Chat</title>
</head>
<body>
<?php
if (isset($c['PAGE_JWD_MARK'])) echo $c['PAGE_JWD_MARK']."\n";
if (!isset($c['conf_begin']) || !isset($c['keyB92'])) {
   // not installed yet, or the games & chat server is not running
   if (isset($c['text_30'])) echo jj_attr($c['text_30']);
   if (isset($c['adminLink'])) echo " <a href='".jj_attr($c['adminLink'])."'>".jj_attr($c['text_50'])."</a>\n";
} else {
   $room= isset($_GET['room']) ? $_GET['room'] : $c['room_default'];
   if (!isset($c['room_'.$room.'_id'])) $room= $c['room_default'];
   echo "<table align='center' border='0' cellspacing='8'>\n<tr>\n<td valign='top'>\n<b>".jj_attr($c['text_10'])."</b><br>\n";
   for ($i= 1; $i<=10; ++$i) {
      if (!isset($c['room_room'.$i.'_id'])) continue;
      $desc= jj_attr($c['room_room'.$i.'_desc']);
      if ('room'.$i==$room) echo "<b>".$desc."</b><br>\n";
      else echo "<a href='?room=room".$i."'>".$desc."</a><br>\n";
   }
   echo "</td>\n<td valign='top'>\n";
   $type= $c['room_'.$room.'_type'];
   $jars= $c['jarpath'];
   $archive= $type=='chat' ? $jars.'javux4chat.jar,'.$jars.'chat.jar' : $jars.'javux4game.jar,'.$jars.'game.jar,'.$jars.$type.'.jar';
   $code= $type=='chat' ? 'com.syretec.gamesnchat.chat.ChatApplet' : 'com.syretec.gamesnchat.game.GameApplet';
   echo "<APPLET width='".jj_attr($c['room_applet_width'])."' height='".jj_attr($c['room_applet_height'])."'\n";
   echo " code='".$code."' archive='".jj_attr($archive)."' codebase='".jj_attr($c['codeBase'])."' alt='Java Applet'>\n";
   $params= array('javuBase' => $c['javuBase'], 'serverId' => $c['serverId'], 'roomId' => $c['room_'.$room.'_id'],
      'type' => $type, 'skin' => $c['room_'.$room.'_skin'], 'tabs' => $c['room_applet_tabs'], 'emots' => $c['room_applet_emots'],
      'authGuests' => $c['jwd_auth_guests'], 'authShare' => $c['jwd_auth_share'], 'authLocal' => $c['jwd_auth_local'],
      'lang' => $c['server_language'], 'jjtpPort' => $c['jjtp_port']=='8051' ? null : $c['jjtp_port']);
   foreach ($params as $name => $value) {
      if ($value!==null) echo " <param name='".$name."' value='".jj_attr($value)."' />\n";
   }
   echo "</APPLET>\n";
   echo "<APPLET width='1' height='3' code='com.syretec.gamesnchat.store.StaticApplet' archive='".jj_attr($jars.'store.jar')."'\n";
   echo " codebase='".jj_attr($c['codeBase'])."' name='jjStaticSession'>\n</APPLET>\n";
   echo "</td>\n</tr>\n</table>\n";
}
?>
</body>
</html>
