-- The example project: its `__projects` row (online, PIN authentication) and two PINs.
-- mysql -uroot qtafi < 002_qtafi4/example/example.sql
-- The table layouts are the manager's; it creates `__projects` on its first login.
CREATE TABLE IF NOT EXISTS `__projects` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100) NOT NULL, start DATETIME, end DATETIME, status INT, owner INT, authentication VARCHAR(50), log VARCHAR(20)) DEFAULT CHARSET=utf8;
-- status 1 is online, 0 offline (the preview); authentication OPEN, PIN, COOKIE, URL or URLBASE64
INSERT INTO `__projects` (name, start, end, status, authentication, log)
  SELECT 'example', NOW(), NOW() + INTERVAL 1 YEAR, 1, 'PIN', 'off' FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM `__projects` WHERE name = 'example');
CREATE TABLE IF NOT EXISTS `example.users` (n INT PRIMARY KEY, pin VARCHAR(100), info VARCHAR(200), UNIQUE(pin));
INSERT IGNORE INTO `example.users` (n, pin) VALUES (1, 'demo1'), (2, 'demo2');
