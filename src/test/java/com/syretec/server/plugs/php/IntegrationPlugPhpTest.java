package com.syretec.server.plugs.php;

import static org.junit.Assert.*;

import com.syretec.server.instance.JavuServerInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class IntegrationPlugPhpTest
{
	static String configFile(String ini) throws Exception
	{
		File base = Files.createTempDirectory("phptest").toFile();
		File site = new File(base, "site");
		site.mkdirs();
		FileOutputStream os = new FileOutputStream(new File(base, "javuserver.ini"));
		os.write(("http.port= 8089\nhttp.host= 127.0.0.1\nintegration.installed.php.base.path= " + site.getPath() + File.separator + "\n"
			+ "room.room2.id= room2\nroom.room2.type= checkers\nroom.room2.skin= olive\n"
			+ "room.room9.id= room9\nroom.room9.type= chat\n" + ini).getBytes("ISO-8859-1"));
		os.close();
		JavuServerInstance server = new JavuServerInstance(new String[] { "-base-path", base.getPath() }, base.getPath(), "test");
		new IntegrationPlugPhp(server, IntegrationPlugPhp.TYPE_UNIV).resetConfig();
		return new String(Files.readAllBytes(new File(site, "jj_config.php").toPath()), "UTF-8");
	}

	@Test
	public void configFileHoldsBothRoomsAndTheDefaultRoom() throws Exception
	{
		String php = configFile("room.default= room9\n");
		assertTrue(php, php.indexOf("$c['room_room2_id']= 'room2';") != -1);
		assertTrue(php, php.indexOf("$c['room_room2_type']= 'checkers';") != -1);
		assertTrue(php, php.indexOf("$c['room_room2_skin']= 'olive';") != -1);
		assertTrue(php, php.indexOf("$c['room_room9_type']= 'chat';") != -1);
		assertTrue(php, php.indexOf("$c['room_default']= 'room9';") != -1);
		assertTrue(php, php.indexOf("$c['PAGE_JWD_MARK']= '<!-- -JAVU-WEB-DIRECTORY-PAGE- -->';") != -1);

		// a default room that is not configured gives way to the first configured one
		php = configFile("room.default= room5\n");
		assertTrue(php, php.indexOf("$c['room_default']= 'room2';") != -1);
	}
}
