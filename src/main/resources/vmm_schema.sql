-- The tables, views, sequences and seed rows of the performance-management schema that the
-- tech-pack installer reads and writes. Plain SQL that Oracle and H2 (MODE=Oracle) both take:
-- one statement per ';', no PL/SQL. The database stand-in runs it on a database that has no
-- VMM_CATALOG table yet.
--
-- Unqualified column names in the product's queries fix some of this shape: tp_id, entity_name,
-- table_name, name, field_type, field_name, table_column and the context, technology, vendor,
-- subsystem and qualifier names must each stay unique among the tables those queries join.

-- The tech-pack catalogue: one row per module and release (uninstalled rows stay, flagged).
CREATE TABLE vmm_catalog (
  tp_id NUMBER(10) NOT NULL PRIMARY KEY,
  tpmname VARCHAR2(100) NOT NULL,
  valvalia_release VARCHAR2(30),
  valvalia_compatible_release VARCHAR2(30),
  vendor VARCHAR2(100),
  vendor_short_name VARCHAR2(30),
  techpack VARCHAR2(100),
  tpmrelease VARCHAR2(30),
  tpmversion VARCHAR2(30),
  technologies VARCHAR2(255),
  subsystem VARCHAR2(100),
  install_time NUMBER(19) DEFAULT 0,
  last_update NUMBER(19) DEFAULT 0,
  drop_file VARCHAR2(255),
  customised_flag CHAR(1) DEFAULT 'N' NOT NULL,
  patch_flag CHAR(1) DEFAULT 'N' NOT NULL,
  patch_time NUMBER(19) DEFAULT 0,
  uninstalled_flag CHAR(1) DEFAULT 'N' NOT NULL);

-- The modules a module requires (dep_tp_id) and the release it asked for.
CREATE TABLE vmm_tp_dependency (
  tp_id NUMBER(10) NOT NULL,
  dep_tp_id NUMBER(10),
  dep_tp_release VARCHAR2(30));

-- Which module owns which field, entity and dictionary table.
CREATE TABLE vmm_tp_field_mapping (
  tp_id NUMBER(10) NOT NULL,
  field_id NUMBER(10) NOT NULL,
  field_group_id NUMBER(10),
  field_type CHAR(1),
  uuid VARCHAR2(30),
  logical_column_name VARCHAR2(30),
  physical_column_name VARCHAR2(30));

CREATE TABLE vmm_tp_std_field_mapping (
  tp_id NUMBER(10) NOT NULL,
  field_id NUMBER(10) NOT NULL,
  field_group_id NUMBER(10),
  field_type CHAR(1),
  tablename VARCHAR2(30));

CREATE TABLE vmm_tp_entity_mapping (
  tp_id NUMBER(10) NOT NULL,
  entity_id NUMBER(10) NOT NULL,
  entity_name VARCHAR2(100) NOT NULL);

CREATE TABLE vmm_tp_table_mapping (
  tp_id NUMBER(10) NOT NULL,
  table_id NUMBER(10) NOT NULL);

-- Network entities, their contexts and the discriminators of a context.
CREATE TABLE wmn_entity (
  entity_id NUMBER(10) NOT NULL PRIMARY KEY,
  entity_name VARCHAR2(100) NOT NULL,
  entity_label VARCHAR2(100),
  entity_desc VARCHAR2(255),
  isgroup CHAR(1),
  fdn_attr VARCHAR2(30),
  vendor_id NUMBER(10),
  entity_table VARCHAR2(30),
  imagekey VARCHAR2(100),
  defaultnameexpr VARCHAR2(255),
  labelexpr VARCHAR2(255),
  localkey_type VARCHAR2(30),
  entityordernum NUMBER(10) DEFAULT 0 NOT NULL,
  entityorderexpr VARCHAR2(255),
  reportnameexpr VARCHAR2(255),
  reportnameheader VARCHAR2(100));

CREATE TABLE wmn_context (
  context_id NUMBER(10) NOT NULL PRIMARY KEY,
  context_name VARCHAR2(100) NOT NULL,
  context_use VARCHAR2(30),
  tech_id NUMBER(10),
  vendor_id NUMBER(10),
  subsys_id NUMBER(10),
  qual_id NUMBER(10));

CREATE TABLE wmn_entity_context (
  entity_id NUMBER(10) NOT NULL,
  context_id NUMBER(10) NOT NULL,
  parent_entity_id NUMBER(10),
  parse_key VARCHAR2(255));

CREATE TABLE wmd_technology (
  tech_id NUMBER(10) NOT NULL PRIMARY KEY,
  tech_name VARCHAR2(100) NOT NULL,
  tech_short_name VARCHAR2(30),
  tech_desc VARCHAR2(255));

CREATE TABLE wm_vendor (
  vendor_id NUMBER(10) NOT NULL PRIMARY KEY,
  vendor_name VARCHAR2(100) NOT NULL,
  vendor_short_name VARCHAR2(30),
  vendor_desc VARCHAR2(255));

CREATE TABLE wm_subsystem (
  subsys_id NUMBER(10) NOT NULL PRIMARY KEY,
  subsys_name VARCHAR2(100) NOT NULL,
  subsys_short_name VARCHAR2(30),
  subsys_desc VARCHAR2(255));

CREATE TABLE wm_qualifier (
  qual_id NUMBER(10) NOT NULL PRIMARY KEY,
  qual_name VARCHAR2(100) NOT NULL,
  qual_short_name VARCHAR2(30),
  qual_desc VARCHAR2(255));

-- The data dictionary: physical tables, fields, their names, columns and groups.
CREATE TABLE wmd_dict_table (
  table_id NUMBER(10) NOT NULL PRIMARY KEY,
  table_name VARCHAR2(30) NOT NULL,
  entity_id NUMBER(10),
  file_type VARCHAR2(100),
  time_series CHAR(1),
  frequency VARCHAR2(30),
  mo_class VARCHAR2(100),
  activate_scenario CHAR(1));

CREATE TABLE wmd_field_group (
  field_group_id NUMBER(10) NOT NULL PRIMARY KEY,
  field_group_short VARCHAR2(30) NOT NULL,
  field_group_name VARCHAR2(100));

CREATE TABLE wmd_field_def (
  field_id NUMBER(10) NOT NULL PRIMARY KEY,
  entity_id NUMBER(10) NOT NULL,
  field_type CHAR(1) NOT NULL,
  datatype CHAR(1),
  field_access CHAR(1),
  field_description VARCHAR2(255),
  field_aggregator VARCHAR2(10),
  datasource_name VARCHAR2(100),
  field_group_id NUMBER(10),
  weight_field_id NUMBER(10),
  report_header VARCHAR2(100),
  report_header2 VARCHAR2(100),
  colour NUMBER(10),
  font_style NUMBER(10),
  vendor_id NUMBER(10),
  calc_source VARCHAR2(4000));

CREATE TABLE wmd_dict_name (
  field_id NUMBER(10) NOT NULL,
  entity_id NUMBER(10) NOT NULL,
  name VARCHAR2(255) NOT NULL);

CREATE TABLE wmd_col_def (
  field_id NUMBER(10) NOT NULL,
  table_id NUMBER(10) NOT NULL,
  column_name VARCHAR2(30),
  data_precision NUMBER(10),
  data_length NUMBER(10),
  is_read_only CHAR(1),
  is_null_ok CHAR(1),
  default_value VARCHAR2(255),
  units VARCHAR2(30),
  is_frozen CHAR(1),
  field_order NUMBER(10),
  min_value NUMBER,
  max_value NUMBER);

CREATE VIEW wmd_dict_field AS
  SELECT fd.field_id, fd.entity_id, cd.table_id, dn.name field_name, cd.column_name table_column
  FROM wmd_field_def fd JOIN wmd_dict_name dn ON dn.field_id = fd.field_id
  LEFT JOIN wmd_col_def cd ON cd.field_id = fd.field_id;

CREATE TABLE wmd_field_technology (
  field_id NUMBER(10) NOT NULL,
  tech_id NUMBER(10) NOT NULL);

-- Secondary keys of a traffic or summary table, in key order.
CREATE TABLE wmd_secondary_key (
  table_name VARCHAR2(30) NOT NULL,
  field_order NUMBER(10) NOT NULL,
  field_name VARCHAR2(255),
  entity_name VARCHAR2(100),
  data_type VARCHAR2(30),
  data_length NUMBER(10));

-- Summaries: the source of each summary table and the source of each summary column.
CREATE TABLE wmd_summary_dep (
  table_id NUMBER(10) NOT NULL,
  summary_table_id NUMBER(10) NOT NULL,
  trunc_code VARCHAR2(10));

CREATE TABLE wmd_summary_column (
  table_id NUMBER(10),
  entity_id NUMBER(10),
  source_field_id NUMBER(10),
  target_field_id NUMBER(10) NOT NULL);

-- One row per summary base name, kept by the summary service.
CREATE TABLE summary_definition (
  summary_name VARCHAR2(100) NOT NULL PRIMARY KEY,
  intervals VARCHAR2(100),
  source_intervals VARCHAR2(100));

CREATE TABLE part_tables (
  table_name VARCHAR2(30) NOT NULL,
  tablespace_name VARCHAR2(30),
  table_category VARCHAR2(30),
  table_type VARCHAR2(30),
  partition_period VARCHAR2(10),
  data_parts NUMBER(10),
  past_parts NUMBER(10),
  future_parts NUMBER(10));

-- Loader set-up: file types, the tables each feeds, and the tables the loader writes.
-- option1 and option2 are the two numeric settings the installer always passes as 0.
CREATE TABLE wml_file_type (
  file_type VARCHAR2(100) NOT NULL PRIMARY KEY,
  frequency VARCHAR2(30),
  file_description VARCHAR2(255),
  entity_name VARCHAR2(100),
  vendor VARCHAR2(100),
  option1 NUMBER(10) DEFAULT 0,
  option2 NUMBER(10) DEFAULT 0,
  module_name VARCHAR2(100),
  file_extension VARCHAR2(30),
  generate_loader CHAR(1),
  activate_scenario CHAR(1),
  tp_id NUMBER(10));

CREATE TABLE wml_file_type_table (
  file_type VARCHAR2(100) NOT NULL,
  table_name VARCHAR2(30) NOT NULL);

CREATE TABLE wml_load_table (
  table_name VARCHAR2(30) NOT NULL PRIMARY KEY,
  primary_key VARCHAR2(30),
  flag1 CHAR(1),
  flag2 CHAR(1),
  flag3 CHAR(1),
  flag4 CHAR(1));

CREATE TABLE wm_system_variable (
  variable_name VARCHAR2(100) NOT NULL PRIMARY KEY,
  variable_value VARCHAR2(4000));

-- Report templates and their fields.
CREATE TABLE wm_report_template (
  template_name VARCHAR2(100) NOT NULL PRIMARY KEY,
  entity_name VARCHAR2(100),
  folder VARCHAR2(255),
  description VARCHAR2(255),
  category VARCHAR2(100),
  template_type VARCHAR2(30),
  criteria_field VARCHAR2(30),
  user_name VARCHAR2(100));

CREATE TABLE wm_report_template_field (
  template_name VARCHAR2(100) NOT NULL,
  focal_entity VARCHAR2(100),
  vendor_name VARCHAR2(100),
  field_name VARCHAR2(255),
  entity_name VARCHAR2(100),
  ordinal NUMBER(10),
  sort_order VARCHAR2(30),
  is_shown CHAR(1),
  comment_attr VARCHAR2(255));

-- Id generators of the package procedures (seeded ids stay below 100).
CREATE SEQUENCE vmm_catalog_seq START WITH 100;
CREATE SEQUENCE wmn_entity_seq START WITH 100;
CREATE SEQUENCE wmn_context_seq START WITH 100;
CREATE SEQUENCE wmd_table_seq START WITH 100;
CREATE SEQUENCE wmd_field_seq START WITH 100;
CREATE SEQUENCE wmd_field_group_seq START WITH 100;
CREATE SEQUENCE wmd_technology_seq START WITH 100;
CREATE SEQUENCE wm_vendor_seq START WITH 100;
CREATE SEQUENCE wm_subsystem_seq START WITH 100;
CREATE SEQUENCE wm_qualifier_seq START WITH 100;

-- Seed rows: the user-defined tech pack, the vendor-neutral vendor and the field groups.
INSERT INTO vmm_catalog (tp_id, tpmname, valvalia_release, valvalia_compatible_release, vendor, techpack,
  tpmrelease, tpmversion, customised_flag, patch_flag, uninstalled_flag)
  VALUES (1, 'UDC', '1.0', '1.0', 'Neutral', 'User Defined', '1.0', '1.0', 'N', 'N', 'N');
INSERT INTO wm_vendor (vendor_id, vendor_name, vendor_short_name, vendor_desc) VALUES (0, 'Neutral', 'Neutral', 'Vendor neutral');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (1, 'EXT', 'Extended Attributes');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (2, 'PCALC', 'Calculated Fields');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (3, 'HSM', 'Hourly Summary');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (4, 'DSM', 'Daily Summary');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (5, 'WSM', 'Weekly Summary');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (6, 'MSM', 'Monthly Summary');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (7, 'DBH', 'Daily Busy Hour');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (8, 'WBH', 'Weekly Busy Hour');
INSERT INTO wmd_field_group (field_group_id, field_group_short, field_group_name) VALUES (9, 'MBH', 'Monthly Busy Hour');

-- LoaderConfigurationDAO (lcm.dao): the loader configuration (ruleset) of each data source.
CREATE TABLE lcm_loader_configuration (
  datasource_name VARCHAR2(100) NOT NULL PRIMARY KEY,
  ruleset_id NUMBER(10) NOT NULL);

-- Needed by the package procedures (stubs/java/dbstandin: VmmTpDictionaryPkg, VmmTpNetworkPkg,
-- PkgTpdeploy): what the module being installed added where the procedure takes no tp_id, so
-- that delete_technology_definition and delete_entities remove exactly that.
CREATE TABLE vmm_tp_technology_mapping (
  tp_id NUMBER(10) NOT NULL,
  tech_id NUMBER(10) NOT NULL);

CREATE TABLE vmm_tp_context_mapping (
  tp_id NUMBER(10) NOT NULL,
  context_id NUMBER(10) NOT NULL);

CREATE TABLE vmm_tp_link_mapping (
  tp_id NUMBER(10) NOT NULL,
  entity_id NUMBER(10) NOT NULL,
  context_id NUMBER(10) NOT NULL,
  parent_entity_id NUMBER(10));

-- AuditLogServiceDAO (spi.audit.dao): the audit log, one row per step of an install, upgrade,
-- uninstall or delete. log_time is in milliseconds since the epoch.
CREATE TABLE vmm_audit_log (
  tpmname VARCHAR2(100),
  tp_release VARCHAR2(30),
  log_time NUMBER(19) NOT NULL,
  message VARCHAR2(4000));

-- ArchiveServiceDAO (spi.archive.dao): the database objects (TABLE, SEQUENCE, TRIGGER, VIEW)
-- that each tech pack made, which an uninstall leaves and a delete drops. One row per tech pack
-- and object; sequence_number comes from vmm_archive_object_seq.
CREATE TABLE vmm_archive_object (
  sequence_number NUMBER(19) NOT NULL PRIMARY KEY,
  tp_id NUMBER(10) NOT NULL,
  object_type VARCHAR2(10) NOT NULL,
  object_name VARCHAR2(30) NOT NULL);

CREATE SEQUENCE vmm_archive_object_seq START WITH 1;

-- FieldNameMangler and DefaultSQLPersister (util.mangler): the column alias of each KPI (entity,
-- full name) in each naming context (a summary table's name); an alias is unique in its context.
CREATE TABLE vmm_column_alias (
  mangle_context VARCHAR2(100) NOT NULL,
  entity_name VARCHAR2(100),
  full_name VARCHAR2(255) NOT NULL,
  alias VARCHAR2(30) NOT NULL,
  CONSTRAINT vmm_column_alias_uk UNIQUE (mangle_context, alias));

-- SummariesUUIDCache and UpdateService (util.uuid.impl): the UUID of each KPI by entity, focal
-- entity and full name (entity names in upper case); the rows outlive an uninstall.
CREATE TABLE vmm_kpi_uuid (
  entity_name VARCHAR2(100) NOT NULL,
  focal_entity VARCHAR2(100) NOT NULL,
  kpi_name VARCHAR2(255) NOT NULL,
  table_name VARCHAR2(30),
  uuid VARCHAR2(30) NOT NULL,
  uuid2 VARCHAR2(30),
  CONSTRAINT vmm_kpi_uuid_pk PRIMARY KEY (entity_name, focal_entity, kpi_name));
