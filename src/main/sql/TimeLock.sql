CREATE TABLE tbtimelock_setting (password varchar(256), auto_start varchar(16), day_time varchar(32), day_remain varchar(32), init_day_remain varchar(16), except_app_list text);
CREATE TABLE tbtimelock_history (package_name varchar(256) NOT NULL, yyyymmddhh varchar(10) NOT NULL, label varchar(256), flags integer NOT NULL DEFAULT 0, use_millis_seconds integer NOT NULL DEFAULT 0);
