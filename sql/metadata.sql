-- The metadata tables that describe every data table of the database (cases.SqlTables creates the data
-- tables from them). Dctables must share no column with Dcfields but COLID (the code joins them naturally).

-- which colids each table has
CREATE TABLE IF NOT EXISTS Dctables (
  TABLENAME varchar(64) NOT NULL,
  COLID varchar(16) NOT NULL,
  AUTO_INC char(1) NOT NULL DEFAULT 'N',
  ID_FIELD char(1) NOT NULL DEFAULT 'N',
  OBSOLETES varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (TABLENAME, COLID)
);

-- each colid's column(s): name, type (VR), DICOM tag
CREATE TABLE IF NOT EXISTS Dcfields (
  ID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  COLID varchar(16) NOT NULL,
  UINAME varchar(64),
  DBNAME varchar(64) NOT NULL,
  VR varchar(16) NOT NULL,
  DICOMTAG varchar(32),
  CUSTOMFIELD varchar(8),
  MAXLEN int NOT NULL DEFAULT 0,
  MODFLAG varchar(8),
  DEFSORT varchar(8),
  ISNOTNULL char(1) NOT NULL DEFAULT 'N',
  INDEX (COLID)
);

-- each type's SQL column type
CREATE TABLE IF NOT EXISTS Dctypes (
  VR varchar(16) NOT NULL PRIMARY KEY,
  DBTYPE varchar(64) NOT NULL,
  CHARSET varchar(32) NOT NULL DEFAULT '',
  LEN int NOT NULL DEFAULT 0,
  DEFVAL varchar(64),
  DEFSORT varchar(8)
);

-- the indexes of each table (NDX: comma-separated columns; TYPE: INDEX, UNIQUE or NULL for INDEX)
CREATE TABLE IF NOT EXISTS Dcfldndx (
  TABLENAME varchar(64) NOT NULL,
  NAME varchar(64),
  NDX varchar(255) NOT NULL,
  TYPE varchar(16)
);
