-- Part of the Oracle database stand-in (dbstandin.Standin): the parts of Oracle's data dictionary
-- that the product reads, as views over H2's INFORMATION_SCHEMA, plus the stand-in's own tables.
-- Run once on a database that has no DBA_TABLESPACES table, after vmm_schema.sql.

-- The tablespaces the product names by default (VMMConfig's test values, SchemaItemDAOImpl).
-- return_tablespace_sizes reports each of them with the free space of the database's disk.
CREATE TABLE dba_tablespaces (tablespace_name VARCHAR2(30) NOT NULL PRIMARY KEY);
INSERT INTO dba_tablespaces (tablespace_name) VALUES ('TRAFFIC_LARGE');
INSERT INTO dba_tablespaces (tablespace_name) VALUES ('TRAFFIC_JUMBO');

-- CREATE OR REPLACE TRIGGER statements: H2 runs no PL/SQL, so each trigger is kept as its text.
CREATE TABLE standin_trigger (trigger_name VARCHAR2(128) NOT NULL PRIMARY KEY, table_name VARCHAR2(128), ddl CLOB);

-- Column types under Oracle's names; data_length as Oracle gives it (22 for numbers, 7 for dates).
CREATE VIEW user_tab_columns AS
  SELECT table_name, column_name,
    CASE data_type WHEN 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN 'CHARACTER' THEN 'CHAR'
      WHEN 'NUMERIC' THEN 'NUMBER' WHEN 'DECFLOAT' THEN 'NUMBER' WHEN 'INTEGER' THEN 'NUMBER'
      WHEN 'BIGINT' THEN 'NUMBER' WHEN 'SMALLINT' THEN 'NUMBER' WHEN 'TINYINT' THEN 'NUMBER'
      WHEN 'DOUBLE PRECISION' THEN 'FLOAT' WHEN 'REAL' THEN 'FLOAT' WHEN 'TIMESTAMP' THEN 'DATE'
      WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' ELSE data_type END data_type,
    CASE WHEN character_maximum_length IS NOT NULL THEN character_maximum_length
      WHEN data_type IN ('TIMESTAMP', 'DATE') THEN 7 ELSE 22 END data_length,
    CASE WHEN data_type = 'NUMERIC' THEN numeric_precision
      WHEN data_type IN ('DOUBLE PRECISION', 'REAL') THEN 126 END data_precision,
    CASE WHEN data_type = 'NUMERIC' THEN numeric_scale
      WHEN data_type IN ('INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 0 END data_scale,
    ordinal_position column_id
  FROM information_schema.columns WHERE table_schema = SCHEMA();

CREATE VIEW user_tab_cols AS SELECT * FROM user_tab_columns;

-- H2 names the index behind a key itself (PRIMARY_KEY_n, <constraint>_INDEX_n); such names are
-- given as NULL, so that no caller renames them (a new table gets fresh ones anyway).
CREATE VIEW user_constraints AS
  SELECT constraint_name,
    CASE constraint_type WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R' ELSE 'C' END constraint_type,
    table_name,
    CASE WHEN index_name LIKE 'PRIMARY\_KEY\_%' ESCAPE '\' OR index_name LIKE '%\_INDEX\_%' ESCAPE '\' THEN NULL ELSE index_name END index_name,
    CASE WHEN constraint_name LIKE 'CONSTRAINT\_%' ESCAPE '\' THEN 'GENERATED NAME' ELSE 'USER NAME' END generated
  FROM information_schema.table_constraints WHERE constraint_schema = SCHEMA();

CREATE VIEW user_cons_columns AS
  SELECT constraint_name, table_name, column_name, ordinal_position position
  FROM information_schema.key_column_usage WHERE constraint_schema = SCHEMA();

CREATE VIEW user_indexes AS
  SELECT index_name, table_name FROM information_schema.indexes WHERE index_schema = SCHEMA();

CREATE VIEW user_sequences AS
  SELECT sequence_name FROM information_schema.sequences WHERE sequence_schema = SCHEMA();

CREATE VIEW all_tables AS
  SELECT table_schema owner, table_name FROM information_schema.tables
  WHERE table_type = 'BASE TABLE' AND table_schema <> 'INFORMATION_SCHEMA';

CREATE VIEW all_views AS
  SELECT table_schema owner, table_name view_name FROM information_schema.views
  WHERE table_schema <> 'INFORMATION_SCHEMA';
