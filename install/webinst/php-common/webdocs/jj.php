<?php
// Answers the games & chat server when a user of this site logs in (script authorization).
// keyF4 holds a nonce and the user id, encoded with the server's key keyB92 (jj_config.php). The
// answer gives keyF5 (type "a", the user's key: md5 of the md5 of the password and serverId) and
// keyF52 (the user's name), each encoded with the key, the nonce and its own salt. An unknown
// user gets an empty answer.
// The users are the site's own: jj_users.php in this folder sets
//    $jj_users['<user id>']= array('<md5 of the password>', '<user name>');
// the two columns the plug's database query (integration.php.db.query) reads.
header('Content-Type: text/plain');
if (!@include_once(dirname(__FILE__).'/jj_config.php')) include_once(dirname(__FILE__).'/jj_config2.php');
$jj_users= array();
if (file_exists(dirname(__FILE__).'/jj_users.php')) include(dirname(__FILE__).'/jj_users.php');

// the server's hex coding: each byte XOR the md5 key (renewed every 32 bytes), as two letters a-p
function jj_encryptHex($s, $key)
{
   $r= '';
   for ($i= 0; $i<strlen($s); ++$i) {
      if ($i%32==0) $key= md5($key);
      $b= ord($s[$i]) ^ ord($key[$i%32]);
      $r.= chr(97+($b>>4)).chr(97+($b&15));
   }
   return $r;
}

function jj_decryptHex($s, $key)
{
   $r= '';
   for ($i= 0; $i<strlen($s)/2; ++$i) {
      if ($i%32==0) $key= md5($key);
      $b= (ord($s[2*$i])-97)*16 + ord($s[2*$i+1])-97;
      $r.= chr(($b ^ ord($key[$i%32])) & 255);
   }
   return $r;
}

function jj_field($value, $key)
{
   $salt= md5(uniqid(mt_rand(), true));
   return $salt.jj_encryptHex($value, $key.$salt);
}

$c= jj_getConfigImpl();
$keyF4= isset($_GET['keyF4']) ? $_GET['keyF4'] : '';
if (isset($c['keyB92']) && strlen($keyF4)>32) {
   $key= $c['keyB92'].substr($keyF4, 0, 32);
   $id= jj_decryptHex(substr($keyF4, 32), $key);
   if (isset($jj_users[$id])) {
      $user= $jj_users[$id];
      echo 'keyF5= a'.jj_field(md5($user[0].$c['serverId']), $key)."\n";
      echo 'keyF52= '.jj_field($user[1], $key)."\n";
   }
}
?>
