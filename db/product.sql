-- The tables that Service queries, and the fixed clip rows it looks up to speak numbers and
-- money. Each clip is the name of an mp3 under /mp3/. Products, brands, sales and other units
-- are the shop's own data.
CREATE TABLE product (rfid TEXT PRIMARY KEY, brand_id INTEGER, clip TEXT, price TEXT, price_quantity TEXT, price_unit_id INTEGER, sale_type INTEGER, sale_price TEXT, sale_quantity TEXT);
CREATE TABLE brand (id INTEGER PRIMARY KEY, clip TEXT);
CREATE TABLE measure (id INTEGER PRIMARY KEY, clip TEXT);
CREATE TABLE sale (id INTEGER PRIMARY KEY, clip TEXT);
CREATE TABLE alphanum (char TEXT PRIMARY KEY, clip TEXT);
CREATE TABLE numeric (num TEXT PRIMARY KEY, clip TEXT);

INSERT INTO alphanum VALUES ('0','zero'), ('1','one'), ('2','two'), ('3','three'), ('4','four'),
	('5','five'), ('6','six'), ('7','seven'), ('8','eight'), ('9','nine'),
	('$','dollars'), ('*','cents'), ('&','and');
INSERT INTO numeric VALUES ('10','ten'), ('11','eleven'), ('12','twelve'), ('13','thirteen'),
	('14','fourteen'), ('15','fifteen'), ('16','sixteen'), ('17','seventeen'), ('18','eighteen'),
	('19','nineteen'), ('20','twenty'), ('30','thirty'), ('40','forty'), ('50','fifty'),
	('60','sixty'), ('70','seventy'), ('80','eighty'), ('90','ninety'), ('100','hundred'),
	('1000','thousand');
INSERT INTO measure VALUES (4,'each'), (7,'per'), (8,'for'), (9,'dollar');
