/* JavuServer tables, version 1, for MySQL (the database is created with DEFAULT CHARACTER SET utf8) */
CREATE TABLE js_params (
	name VARCHAR(64) NOT NULL,
	value VARCHAR(255),
	PRIMARY KEY (name)
);
CREATE TABLE js_users (
	fullUserId VARCHAR(97) NOT NULL,
	userId VARCHAR(32),
	userServerId VARCHAR(64),
	keyC1 VARCHAR(1),
	keyC4 VARCHAR(32),
	keyC5 VARCHAR(32),
	keyC6 VARCHAR(255),
	uName VARCHAR(64),
	created DATETIME,
	lastUsed DATETIME,
	sent INT,
	PRIMARY KEY (fullUserId)
);
CREATE TABLE js_user_score (
	roomId VARCHAR(64) NOT NULL,
	fullUserId VARCHAR(97) NOT NULL,
	score INT,
	PRIMARY KEY (roomId, fullUserId)
);
CREATE TABLE js_options (
	gameType VARCHAR(64),
	optionId VARCHAR(64) NOT NULL,
	optionHash INT,
	optionText MEDIUMTEXT,
	created DATETIME,
	lastUsed DATETIME,
	useCount INT,
	showFlag CHAR(1),
	gameVersion INT,
	PRIMARY KEY (optionId)
);
CREATE TABLE js_option_info (
	gameType VARCHAR(64) NOT NULL,
	optionId VARCHAR(64) NOT NULL,
	lang VARCHAR(16) NOT NULL,
	info TEXT,
	PRIMARY KEY (gameType, optionId, lang)
);
CREATE TABLE js_long_games (
	roomId VARCHAR(64),
	gameId VARCHAR(64) NOT NULL,
	ownerFullUserId VARCHAR(97),
	gameOrder INT,
	gameKind INT,
	optionId VARCHAR(64),
	gameContent MEDIUMTEXT,
	created DATETIME,
	lastUsed DATETIME,
	gameVersion INT,
	PRIMARY KEY (gameId)
);
CREATE TABLE js_long_game_players (
	roomId VARCHAR(64),
	gameId VARCHAR(64) NOT NULL,
	fullUserId VARCHAR(97) NOT NULL,
	player INT NOT NULL,
	PRIMARY KEY (gameId, player)
);
