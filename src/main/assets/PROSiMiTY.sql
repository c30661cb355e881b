-- Schema of the prebuilt database PROSiMiTY.sqlite that DBHelper copies from the assets.
-- Rebuild: rm -f PROSiMiTY.sqlite && sqlite3 PROSiMiTY.sqlite < PROSiMiTY.sql
-- Booleans are stored as the text "true"/"false", timestamps as milliseconds.
-- user_version matches DBHelper.DATABASE_VERSION.

PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- Chat messages; status 'U' unread, 'R' read. Jabber ids are stored lower-cased.
CREATE TABLE tblChatHistory (
	serial INTEGER PRIMARY KEY AUTOINCREMENT,
	sender TEXT,
	receiver TEXT,
	body TEXT,
	messageDate TEXT,
	status TEXT,
	timeStamp INTEGER
);

-- Contacts of the user user_id (lower-cased), cached from the backend.
CREATE TABLE tblContacts (
	serial INTEGER PRIMARY KEY AUTOINCREMENT,
	inradius TEXT,
	jabber_id TEXT,
	name TEXT,
	picture_url TEXT,
	target_userid TEXT,
	user_id TEXT,
	email_address TEXT,
	last_conversation_timestamp INTEGER,
	status TEXT
);
