-- 终端上报表模板，Dao 按站码复制为 endline_<站码>
CREATE TABLE IF NOT EXISTS endline_test (
	track VARCHAR(16),
	phone VARCHAR(13),
	sensor1 VARCHAR(16),
	sensor2 VARCHAR(16),
	sensor3 VARCHAR(16),
	sensor4 VARCHAR(16),
	radio_station VARCHAR(16),
	battery VARCHAR(16),
	power VARCHAR(16),
	FLAG INT,
	time DATETIME,
	data1 VARCHAR(1024),
	data2 VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS breakdown_endline LIKE endline_test;
CREATE TABLE IF NOT EXISTS breakdown_endline_cp LIKE endline_test;

CREATE TABLE IF NOT EXISTS check_list_station (code VARCHAR(12) PRIMARY KEY, name VARCHAR(64));
CREATE TABLE IF NOT EXISTS check_list_track (code VARCHAR(4) PRIMARY KEY, name VARCHAR(64));
CREATE TABLE IF NOT EXISTS exception_endline (code VARCHAR(16), name VARCHAR(128), time DATETIME, phone VARCHAR(13));

-- 玉泉终端，按位置写入七项和接收时间
CREATE TABLE IF NOT EXISTS endline_HEBJHEBDYQZ0 (
	f VARCHAR(16),
	t VARCHAR(16),
	a VARCHAR(16),
	b VARCHAR(16),
	c VARCHAR(16),
	d VARCHAR(16),
	e VARCHAR(16),
	time DATETIME
);
