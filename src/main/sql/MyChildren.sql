CREATE TABLE tbme (id varchar(256) NOT NULL PRIMARY KEY, push_registration_id varchar(256));
CREATE TABLE tbparent (parent_id varchar(256) NOT NULL PRIMARY KEY, phone_number varchar(256), push_registration_id varchar(256));
CREATE TABLE tbchildren (children_id varchar(256) NOT NULL PRIMARY KEY, profile_image_encoded text, children_name varchar(256), children_tel varchar(256), push_registration_id varchar(256));
CREATE TABLE tblocation (children_id varchar(256) NOT NULL, alarm_type varchar(256), zone_id varchar(256), regist_time_millis varchar(256) NOT NULL, latitude varchar(256), longitude varchar(256), altitude varchar(256), accuracy varchar(256), address varchar(256), zone_description varchar(256));
CREATE TABLE tbzone (zone_id varchar(256) NOT NULL, children_id varchar(256) NOT NULL, wifi_id varchar(256), name varchar(256), address varchar(256), min_latitude varchar(256), max_latitude varchar(256), min_longitude varchar(256), max_longitude varchar(256));
CREATE TABLE tbalarm (children_id varchar(256), alarm_id varchar(256), parent_id varchar(256), message text, push_registration_id varchar(256), alarm_time_millis varchar(256));
CREATE TABLE tbmy_state (id varchar(256), state text, regist_yyyymmdd varchar(256), regist_time_millis varchar(256));
CREATE TABLE tbnotification (type varchar(256) not null, ticker_text varchar(256) not null, message varchar(256) not null, regist_yyyymmdd varchar(256) not null, regist_time_millis varchar(256) not null);
