<?php
// The games & chat server writes this file with its settings when the plug is installed and
// whenever they change; until then the page shows that the server is off.
function jj_getConfigImpl()
{
   $c= array();
   return $c;
}
?>
