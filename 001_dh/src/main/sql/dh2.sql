-- The DH2 database on MariaDB, which stands in for the Oracle database the service's SQL is
-- written for (the service's sessions run with sql_mode=ORACLE).
-- Run as the database's root: mariadb -uroot < 001_dh/src/main/sql/dh2.sql
-- It can be run again: it drops the database and the user it makes.

DROP DATABASE IF EXISTS dh2;
CREATE DATABASE dh2 CHARACTER SET utf8mb4;
DROP USER IF EXISTS 'dh2'@'localhost';
DROP USER IF EXISTS 'dh2'@'127.0.0.1';
CREATE USER 'dh2'@'localhost' IDENTIFIED BY 'dh2';
CREATE USER 'dh2'@'127.0.0.1' IDENTIFIED BY 'dh2';
GRANT ALL ON dh2.* TO 'dh2'@'localhost';
GRANT ALL ON dh2.* TO 'dh2'@'127.0.0.1';
USE dh2;

CREATE TABLE P_PERSON (
  PERS_ID    INT PRIMARY KEY,
  INIT       VARCHAR(30) NOT NULL UNIQUE,
  PERS_STAT  VARCHAR(20) NOT NULL,
  CPASSWORD  VARCHAR(100)
);
-- The service also names the table in lower case; table names are case sensitive here.
CREATE VIEW p_person AS SELECT * FROM P_PERSON;

CREATE TABLE NT_NODETYPE (
  NT_TYPE_ID    INT PRIMARY KEY,
  NT_CAN_ALLOC  INT NOT NULL
);

-- The project tree; node 1 is the root.
CREATE TABLE N_NODE (
  N_NODE_ID    INT PRIMARY KEY,
  N_PARENT_ID  INT,
  N_CODE       VARCHAR(30),
  N_NAME       VARCHAR(200) NOT NULL,
  NT_TYPE_ID   INT NOT NULL,
  N_ARCHIVE    INT NOT NULL DEFAULT 0,
  N_MEMBER_ID  INT,
  RL_ID        INT
);

-- Every (ancestor, descendant) pair of nodes, each node paired with itself too.
CREATE TABLE NI_NODEIDS (
  NI_PARENT_ID  INT NOT NULL,
  NI_CHILD_ID   INT NOT NULL,
  PRIMARY KEY (NI_PARENT_ID, NI_CHILD_ID)
);

-- Who may book on which node, in which role, from when to when.
CREATE TABLE RS_RESOURCE (
  RS_ID          INT PRIMARY KEY,
  PERS_ID        INT NOT NULL,
  N_NODE_ID      INT NOT NULL,
  RL_ID          INT NOT NULL,
  RS_START       DATE NOT NULL,
  RS_END         DATE NOT NULL,
  RS_HOUR_AVAIL  DOUBLE,
  RS_RATE        DOUBLE
);

CREATE TABLE TP_TIMEREG_TPL (
  TP_TIMETPL_ID  INT PRIMARY KEY,
  PERS_ID        INT NOT NULL,
  N_NODE_ID      INT NOT NULL
);

-- A person's week; TS_ID 1 is open, any other value closed.
CREATE TABLE TK_TIMECART (
  TK_ID       INT PRIMARY KEY,
  PERS_ID     INT NOT NULL,
  TS_ID       INT NOT NULL,
  TK_START    DATE NOT NULL,
  TK_END      DATE NOT NULL,
  TK_COMMENT  VARCHAR(2000),
  TK_AUT      INT
);

CREATE TABLE ALC_ALLOC (
  ALC_ALLOC_ID  INT AUTO_INCREMENT PRIMARY KEY,
  N_NODE_ID     INT NOT NULL,
  PERS_ID       INT NOT NULL
);

-- T_TIME is in minutes.
CREATE TABLE T_TIMEREG (
  T_ID          INT PRIMARY KEY,
  ALC_ALLOC_ID  INT NOT NULL,
  TK_ID         INT NOT NULL,
  T_DATE        DATE NOT NULL,
  T_TIME        DOUBLE NOT NULL,
  T_COMMENT     VARCHAR(2000)
);

CREATE SEQUENCE SEQ_TP_TIMEREG_TPL START WITH 1000;
CREATE SEQUENCE SEQ_TK_TIMECART START WITH 1000;
CREATE SEQUENCE SEQ_T_TIMEREG START WITH 1000;

DELIMITER //

-- Oracle's TO_DATE for the format parts DD, MM and YYYY.
CREATE FUNCTION TO_DATE(p_text VARCHAR(30), p_format VARCHAR(30)) RETURNS DATE DETERMINISTIC
BEGIN
  RETURN STR_TO_DATE(p_text, REPLACE(REPLACE(REPLACE(p_format, 'YYYY', '%Y'), 'MM', '%m'), 'DD', '%d'));
END//

-- The names of the nodes from below the root down to the node, joined by '/'.
CREATE FUNCTION GetNodePath(p_node INT) RETURNS VARCHAR(4000) READS SQL DATA
BEGIN
  DECLARE v_path VARCHAR(4000) DEFAULT NULL;
  DECLARE v_node INT DEFAULT p_node;
  DECLARE v_name VARCHAR(200);
  DECLARE v_parent INT;
  DECLARE CONTINUE HANDLER FOR NOT FOUND SET v_node = NULL;
  WHILE v_node IS NOT NULL AND v_node <> 1 DO
    SELECT N_NAME, N_PARENT_ID INTO v_name, v_parent FROM N_NODE WHERE N_NODE_ID = v_node;
    IF v_node IS NOT NULL THEN
      SET v_path = IF(v_path IS NULL, v_name, CONCAT(v_name, '/', v_path));
      SET v_node = v_parent;
    END IF;
  END WHILE;
  RETURN v_path;
END//

-- The person's allocation row for the node, made when there is none.
CREATE FUNCTION GetAlcByNodeID(p_node INT, p_person INT, p_date DATE, p_timecart INT) RETURNS INT MODIFIES SQL DATA
BEGIN
  DECLARE v_alloc INT;
  SELECT MAX(ALC_ALLOC_ID) INTO v_alloc FROM ALC_ALLOC WHERE N_NODE_ID = p_node AND PERS_ID = p_person;
  IF v_alloc IS NULL THEN
    INSERT INTO ALC_ALLOC (N_NODE_ID, PERS_ID) VALUES (p_node, p_person);
    SET v_alloc = LAST_INSERT_ID();
  END IF;
  RETURN v_alloc;
END//

DELIMITER ;
