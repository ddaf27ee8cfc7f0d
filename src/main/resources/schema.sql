-- The bridge's store: MySqlConnector.insert writes one row per message. Loaded by setup.sh.
CREATE DATABASE IF NOT EXISTS havenesb CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'MYSQL_USERNAME'@'localhost' IDENTIFIED BY 'MYSQL_PASSWORD';
GRANT SELECT, INSERT ON havenesb.* TO 'MYSQL_USERNAME'@'localhost';
CREATE TABLE IF NOT EXISTS havenesb.irs_response (
	RequestNumber VARCHAR(255) NOT NULL,
	payload LONGTEXT NOT NULL
);
