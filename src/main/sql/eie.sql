-- Database eie of the users plug-in (EieDaoUsersDBImpl), columns in the order its inserts take them.
create database if not exists eie;
use eie;
create table if not exists users (
	id int auto_increment primary key,
	user_name varchar(255) not null unique,
	user_pass varchar(255) not null
);
create table if not exists roles (
	id int auto_increment primary key,
	role_name varchar(255) not null unique
);
create table if not exists user_roles (
	user_id int not null,
	role_id int not null
);
create table if not exists user_folders (
	user_name varchar(255) not null,
	folder_name varchar(255) not null,
	properties text
);
insert ignore into roles (role_name) values ('user');
