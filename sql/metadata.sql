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

-- ------------------------------------------------------------------------------------------------------------------
-- The rows. Reloading this file gives the same content: the four tables are emptied first (and Dcfields' ID restarts
-- at 1, so that createTable's column order, ORDER BY f.ID, stays the same).
-- A colid in several tables is one Dcfields row and several Dctables rows; colids of different tables that share a
-- DBNAME are how the tables join, so the tables of one family (Dcstudy/Dcobject/Dcreport, the Scheduler* tables) share
-- no other column names. Pseudo tables (UsersFolders, UsersLists, Tasks) have Dctables rows but no SQL table and no
-- *TBL key in conf/imagemedical.env.

DELETE FROM Dctables;
DELETE FROM Dcfields;
ALTER TABLE Dcfields AUTO_INCREMENT = 1;
DELETE FROM Dctypes;
DELETE FROM Dcfldndx;

-- Dctypes: the VRs (the Java type system maps a VR to IMType<VR>). VR compares case-insensitively, so 'st' rules out
-- an 'ST'. Added to the usual ones:
--   UC  CHAR(255) for values longer than 64 (file names, archive dirs, folders, figures, URLs);
--   yn  a yes/no flag that reads 'no' unless set (the code selects BLOCK = 'no', <table>_D = 'no' or != 'yes');
--   fk  the id of a row of another table, NULL when there is none (OrderInsurerChange selects the order insurers
--       whose patient-insurer id IS NULL and old insurer id IS NOT NULL);
--   os  (order state) defaults to -80, unscheduled.
-- LT's LEN is what JDBC reports for TEXT (SqlTables compares it). No LT column is in Dcstudy, Dcobject or Dcreport:
-- RegisterDicomFile quotes only CHAR values.
INSERT INTO Dctypes (VR, DBTYPE, CHARSET, LEN, DEFVAL) VALUES
('LO','CHAR','',64,''),
('SH','CHAR','',16,''),
('CS','CHAR','',16,''),
('UI','CHAR','',64,''),
('AE','CHAR','',16,''),
('UC','CHAR','',255,''),
('LT','TEXT','',65535,NULL),
('PN','CHAR','',64,''),
('DA','CHAR','',8,''),
('TM','CHAR','',6,''),
('DA_TM','CHAR','',15,''),
('IS','INT','',11,'0'),
('BI','BIGINT','',20,'0'),
('fk','BIGINT','',20,NULL),
('FD','DOUBLE','',22,'0'),
('st','INT','',11,'0'),
('os','INT','',11,'-80'),
('ni','CHAR','',16,''),
('gr','CHAR','',64,''),
('ur','CHAR','',64,''),
('ac','CHAR','',3,''),
('qu','CHAR','',16,''),
('yn','CHAR','',3,'no');

-- Dcstudy: the studies of the worklist (STUDYTBL); one row per study, keyed by STYIUID; SONR ... PPRE are the
-- worklist attributes of an order study that SchedulerInterface hands to OrderImport
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('STID','Study row id','DcstudyID','BI',NULL,'Y'),
('SYUI','Study instance UID','STYIUID','UI','0020,000d','N'),
('SSUI','Source study UID','SRCSTUDY','UI',NULL,'N'),
('PANM','Patient name','PNAME','PN','0010,0010','N'),
('PAID','Patient ID','PID','LO','0010,0020','N'),
('PDOB','Birth date','PBDATE','DA','0010,0030','N'),
('PSEX','Sex','PSEX','CS','0010,0040','N'),
('PAGE','Age','PAGE','CS','0010,1010','N'),
('SYDT','Study date','STYDATE','DA','0008,0020','N'),
('SYTM','Study time','STYTIME','TM','0008,0030','N'),
('DATE','Date','THEDATE','DA',NULL,'N'),
('ACCN','Accession number','ACCNO','SH','0008,0050','N'),
('DSCR','Study description','STYDESCR','LO','0008,1030','N'),
('MODY','Modalities','MODALITY','LO',NULL,'N'),
('BDYP','Body part','BODYPART','CS','0018,0015','N'),
('INSN','Institution','INSTNAME','LO','0008,0080','N'),
('PHRD','Reading physician','NAMEOFPHREAD','PN','0008,1060','N'),
('PHRF','Referring physician','REFPHYS','PN','0008,0090','N'),
('RPAD','Referring physician address','REFPHYSADDR','LO','0008,0092','N'),
('RPPH','Referring physician phone','REFPHYSPHONE','LO','0008,0094','N'),
('STAT','Status','MAINST','st','f215,1002','N'),
('RPST','Report status','REPORTST','IS',NULL,'N'),
('NRST','Normality','NORMALST','ni',NULL,'N'),
('KEYI','Key images','KEYIMAGES','IS',NULL,'N'),
('TRAD','Radiologist','THERAD','PN',NULL,'N'),
('RPDA','Report date','REPDATE','DA',NULL,'N'),
('RPTM','Report time','REPTIME','TM',NULL,'N'),
('BRDS','BI-RADS','SBIRADS','LO',NULL,'N'),
('RCDA','Received date','RCVDATE','DA',NULL,'N'),
('RCTM','Received time','RCVTIME','TM',NULL,'N'),
('FLDR','Folder','FOLDER','UC',NULL,'N'),
('DRVD','Derived','DERIVED','CS',NULL,'N'),
('RTRV','Retrieved','RETRIEVED','CS',NULL,'N'),
('SDEL','Deleted','Dcstudy_D','yn',NULL,'N'),
('MINO','First object UID','MINSOPIUID','UI',NULL,'N'),
('NOBJ','Objects','NUMOFOBJ','IS',NULL,'N'),
('NIMG','Images','NUMOFIMG','IS',NULL,'N'),
('NSER','Series','NUMOFSER','IS',NULL,'N'),
('ATNM','Attachments','NUMOFATT','IS',NULL,'N'),
('SSIZ','Study size','SUMSIZE','BI',NULL,'N'),
('ETAG','Fingerprint tag','ETAG','LO',NULL,'N'),
('CHGD','Changed','CHANGED','LO',NULL,'N'),
('PRST','Priority','PRIORITY','IS',NULL,'N'),
('PACD','Patient access code','ACCESSCODE','LO',NULL,'N'),
('SONR','Order number','ORDERNO','LO','0040,2016','N'),
('PRID','Requested procedure ID','REQPROCID','SH','0040,1001','N'),
('SPSI','Procedure step ID','SPSID','SH','0040,0009','N'),
('PDSC','Requested procedure','REQPROCDESC','LO','0032,1060','N'),
('CPT4','Procedure code','PROCCODE','SH',NULL,'N'),
('REAS','Reason for procedure','REQREASON','LO','0040,1002','N'),
('ICD9','Admitting diagnosis','ADMDIAG','LO','0008,1080','N'),
('SCHD','Scheduled start','SCHSTART','DA_TM',NULL,'N'),
('SCSD','Scheduled end','SCHEND','DA_TM',NULL,'N'),
('PSAE','Scheduled station AE','SCHSTATIONAE','AE','0040,0001','N'),
('STNM','Station name','STATIONNAME','LO','0008,1010','N'),
('WFLG','Workflow flag','WORKFLOW','CS',NULL,'N'),
('PADD','Patient address','PADDRESS','LO','0010,1040','N'),
('PAPH','Patient phone','PPHONE','LO','0010,2154','N'),
('PMAL','Medical alerts','PALERTS','LO','0010,2000','N'),
('PALL','Allergies','PALLERGIES','LO','0010,2110','N'),
('PLMD','Last menstrual date','PLASTMENS','DA','0010,21d0','N'),
('PPRE','Pregnancy status','PPREGNANCY','IS','0010,21c0','N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Dcstudy','STID','Y','N'),
('Dcstudy','SYUI','N','Y'),
('Dcstudy','SSUI','N','N'),
('Dcstudy','PANM','N','N'),
('Dcstudy','PAID','N','N'),
('Dcstudy','PDOB','N','N'),
('Dcstudy','PSEX','N','N'),
('Dcstudy','PAGE','N','N'),
('Dcstudy','SYDT','N','N'),
('Dcstudy','SYTM','N','N'),
('Dcstudy','DATE','N','N'),
('Dcstudy','ACCN','N','N'),
('Dcstudy','DSCR','N','N'),
('Dcstudy','MODY','N','N'),
('Dcstudy','BDYP','N','N'),
('Dcstudy','INSN','N','N'),
('Dcstudy','PHRD','N','N'),
('Dcstudy','PHRF','N','N'),
('Dcstudy','RPAD','N','N'),
('Dcstudy','RPPH','N','N'),
('Dcstudy','STAT','N','N'),
('Dcstudy','RPST','N','N'),
('Dcstudy','NRST','N','N'),
('Dcstudy','KEYI','N','N'),
('Dcstudy','TRAD','N','N'),
('Dcstudy','RPDA','N','N'),
('Dcstudy','RPTM','N','N'),
('Dcstudy','BRDS','N','N'),
('Dcstudy','RCDA','N','N'),
('Dcstudy','RCTM','N','N'),
('Dcstudy','FLDR','N','N'),
('Dcstudy','DRVD','N','N'),
('Dcstudy','RTRV','N','N'),
('Dcstudy','SDEL','N','N'),
('Dcstudy','MINO','N','N'),
('Dcstudy','NOBJ','N','N'),
('Dcstudy','NIMG','N','N'),
('Dcstudy','NSER','N','N'),
('Dcstudy','ATNM','N','N'),
('Dcstudy','SSIZ','N','N'),
('Dcstudy','ETAG','N','N'),
('Dcstudy','CHGD','N','N'),
('Dcstudy','PRST','N','N'),
('Dcstudy','PACD','N','N'),
('Dcstudy','SONR','N','N'),
('Dcstudy','PRID','N','N'),
('Dcstudy','SPSI','N','N'),
('Dcstudy','PDSC','N','N'),
('Dcstudy','CPT4','N','N'),
('Dcstudy','REAS','N','N'),
('Dcstudy','ICD9','N','N'),
('Dcstudy','SCHD','N','N'),
('Dcstudy','SCSD','N','N'),
('Dcstudy','PSAE','N','N'),
('Dcstudy','STNM','N','N'),
('Dcstudy','WFLG','N','N'),
('Dcstudy','PADD','N','N'),
('Dcstudy','PAPH','N','N'),
('Dcstudy','PMAL','N','N'),
('Dcstudy','PALL','N','N'),
('Dcstudy','PLMD','N','N'),
('Dcstudy','PPRE','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('Dcstudy','uSTYIUID','STYIUID','UNIQUE'),
('Dcstudy','iSRCSTUDY','SRCSTUDY','INDEX'),
('Dcstudy','iFOLDER','FOLDER','INDEX');

-- Dcobject: the DICOM objects (OBJECTTBL); one row per object of a study, keyed by (STYIUID, SOPIUID)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('OBID','Object row id','DcobjectID','BI',NULL,'Y'),
('SOPI','SOP instance UID','SOPIUID','UI','0008,0018','N'),
('SOPC','SOP class UID','SOPCLUID','UI','0008,0016','N'),
('SEUI','Series instance UID','SERIUID','UI','0020,000e','N'),
('SENO','Series number','SERNUMBER','IS','0020,0011','N'),
('SRDS','Series description','SERDESCR','LO','0008,103e','N'),
('MODA','Modality','OMODALITY','CS','0008,0060','N'),
('IMNO','Instance number','IMNUMBER','IS','0020,0013','N'),
('IMDA','Content date','IMGDATE','DA','0008,0023','N'),
('IMTM','Content time','IMGTIME','TM','0008,0033','N'),
('IROW','Rows','IROWS','IS','0028,0010','N'),
('ICOL','Columns','ICOLUMNS','IS','0028,0011','N'),
('NFRM','Frames','NOOFFRAMES','IS','0028,0008','N'),
('OSIZ','File size','SIZE','BI',NULL,'N'),
('FNAM','File name','FNAME','UC',NULL,'N'),
('DIRT','Not synchronized','DIRTY','IS',NULL,'N'),
('CVTP','Conversion type','CONVTYPE','CS','0008,0064','N'),
('DOCT','Document type','DOCTYPE','SH',NULL,'N'),
('SPID','Object procedure step ID','OSPSID','SH','0040,0009','N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Dcobject','OBID','Y','N'),
('Dcobject','SYUI','N','Y'),
('Dcobject','SOPI','N','Y'),
('Dcobject','SOPC','N','N'),
('Dcobject','SEUI','N','N'),
('Dcobject','SENO','N','N'),
('Dcobject','SRDS','N','N'),
('Dcobject','MODA','N','N'),
('Dcobject','IMNO','N','N'),
('Dcobject','IMDA','N','N'),
('Dcobject','IMTM','N','N'),
('Dcobject','IROW','N','N'),
('Dcobject','ICOL','N','N'),
('Dcobject','NFRM','N','N'),
('Dcobject','OSIZ','N','N'),
('Dcobject','FNAM','N','N'),
('Dcobject','DIRT','N','N'),
('Dcobject','CVTP','N','N'),
('Dcobject','DOCT','N','N'),
('Dcobject','SPID','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('Dcobject','uSTYSOP','STYIUID,SOPIUID','UNIQUE'),
('Dcobject','iSOPIUID','SOPIUID','INDEX');

-- Dcreport: the report interpretations (REPORTTBL); one row per interpretation, keyed by INTSOPIUID;
-- shares only SOPIUID and STYIUID with Dcobject (natural join). AUTHOR is only a DICOM name (RegisterDicomFile
-- logs it); its column is IAUTHOR.
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('RPID','Report row id','DcreportID','BI',NULL,'Y'),
('ISOP','Interpretation UID','INTSOPIUID','UI',NULL,'N'),
('RSID','Results ID','RESID','SH','4008,0040','N'),
('RSUI','Results UID','RESIUID','UI',NULL,'N'),
('INID','Interpretation ID','INTID','SH','4008,0200','N'),
('ITYP','Interpretation type','ITYPE','CS','4008,0210','N'),
('ISTA','Interpretation status','ISTATUS','CS','4008,0212','N'),
('IAUT','Author','IAUTHOR','PN','4008,010c','N'),
('INRM','Interpretation normality','INORMALST','ni',NULL,'N'),
('RBRD','Interpretation BI-RADS','RBIRADS','LO',NULL,'N'),
('IKEY','Key images of interpretation','IKEYIMAGE','IS',NULL,'N'),
('IRDA','Recorded date','IRECDATE','DA','0008,0023','N'),
('IRTM','Recorded time','IRECTIME','TM','0008,0033','N'),
('IAPR','Approver','IAPPROVE','PN','0040,a075','N'),
('IADA','Approval date','IAPPDATE','DA',NULL,'N'),
('IATM','Approval time','IAPPTIME','TM',NULL,'N'),
('FIGR','Figures','FIGURE','UC',NULL,'N'),
('AUTH','Report author','AUTHOR','PN','4008,010c','N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Dcreport','RPID','Y','N'),
('Dcreport','ISOP','N','Y'),
('Dcreport','SOPI','N','N'),
('Dcreport','SYUI','N','N'),
('Dcreport','SSUI','N','N'),
('Dcreport','RSID','N','N'),
('Dcreport','RSUI','N','N'),
('Dcreport','INID','N','N'),
('Dcreport','ITYP','N','N'),
('Dcreport','ISTA','N','N'),
('Dcreport','IAUT','N','N'),
('Dcreport','INRM','N','N'),
('Dcreport','RBRD','N','N'),
('Dcreport','IKEY','N','N'),
('Dcreport','IRDA','N','N'),
('Dcreport','IRTM','N','N'),
('Dcreport','IAPR','N','N'),
('Dcreport','IADA','N','N'),
('Dcreport','IATM','N','N'),
('Dcreport','FIGR','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('Dcreport','uINTSOPIUID','INTSOPIUID','UNIQUE'),
('Dcreport','iSRCSTUDY','SRCSTUDY','INDEX'),
('Dcreport','iSOPIUID','SOPIUID','INDEX'),
('Dcreport','iRESIUID','RESIUID','INDEX');

-- Archive: the archived studies (ARCHIVETBL); the colids it shares with Dcstudy are copied from Dcstudy by name;
-- all columns but the auto-increment id are CHAR or INT (Archive.createOrUpdateInsertSQLFile accepts no other type)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('ARID','Archive row id','ArchiveID','BI',NULL,'Y'),
('ARDI','Archive directory','ARCHDIR','UC',NULL,'N'),
('ARST','Archive status','ARCHST','IS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Archive','ARID','Y','N'),
('Archive','SYUI','N','Y'),
('Archive','PANM','N','N'),
('Archive','PAID','N','N'),
('Archive','PDOB','N','N'),
('Archive','SYDT','N','N'),
('Archive','SYTM','N','N'),
('Archive','ACCN','N','N'),
('Archive','DSCR','N','N'),
('Archive','MODY','N','N'),
('Archive','STAT','N','N'),
('Archive','NOBJ','N','N'),
('Archive','ARDI','N','N'),
('Archive','ARST','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('Archive','uSTYIUID','STYIUID','UNIQUE');

-- Target: the devices this server talks to (TARGETTBL); keyed by ID (SqlTables makes it UNIQUE xID by itself)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('DVID','Device','ID','LO',NULL,'Y'),
('DVAE','AE title','AE','AE',NULL,'N'),
('DVHO','Host','HOST','LO',NULL,'N'),
('DVPO','Port','PORT','IS',NULL,'N'),
('DVTY','Device type','TYPE','CS',NULL,'N'),
('DVPR','Protocol','PROTOCOL','CS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Target','DVID','N','Y'),
('Target','DVAE','N','N'),
('Target','DVHO','N','N'),
('Target','DVPO','N','N'),
('Target','DVTY','N','N'),
('Target','DVPR','N','N');

-- DeviceService: the services of the devices (DEVSERVTBL); DEVICE is a Target ID
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('DSID','Device service row id','DeviceServiceID','BI',NULL,'Y'),
('DSDV','Device','DEVICE','LO',NULL,'N'),
('DSSV','Service','SERVICE','CS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('DeviceService','DSID','Y','Y'),
('DeviceService','DSDV','N','N'),
('DeviceService','DSSV','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('DeviceService','iDEVICE','DEVICE','INDEX');

-- Dcdevicecat: the device categories (DEVICECATTBL)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('DCID','Device category row id','DcdevicecatID','BI',NULL,'Y'),
('DCNA','Device category','DEVCATNAME','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Dcdevicecat','DCID','Y','Y'),
('Dcdevicecat','DCNA','N','N');

-- Access: the users (ACCESSTBL); keyed by ID (SqlTables makes it UNIQUE xID by itself)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('USID','User','ID','LO',NULL,'Y'),
('UNAM','User name','USERNAME','PN',NULL,'N'),
('UEML','E-mail','EMAIL','LO',NULL,'N'),
('URIG','Rights','RIGHTS','ur',NULL,'N'),
('UGRP','Group','AGROUP','gr',NULL,'N'),
('UPWD','Password','PASSWORD','LO',NULL,'N'),
('UCOD','User code','UCODE','LO',NULL,'N'),
('UFLG','User flags','UFLAGS','CS',NULL,'N'),
('UVER','Rights version','UVERSION','IS',NULL,'N'),
('URGI','User remote group','URGROUPID','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Access','USID','N','Y'),
('Access','UNAM','N','N'),
('Access','UEML','N','N'),
('Access','URIG','N','N'),
('Access','UGRP','N','N'),
('Access','UPWD','N','N'),
('Access','UCOD','N','N'),
('Access','UFLG','N','N'),
('Access','UVER','N','N'),
('Access','URGI','N','N');

-- Groups: the user groups (GROUPSTBL); keyed by ID (SqlTables makes it UNIQUE xID by itself)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('GRID','Group','ID','LO',NULL,'Y'),
('GRRI','Group rights','RIGHTS','ur',NULL,'N'),
('GRGI','Group remote group','GRGROUPID','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Groups','GRID','N','Y'),
('Groups','GRRI','N','N'),
('Groups','GRGI','N','N');

-- Doctype: the document types of attachments (DOCTYPETBL); DOCTYPE is the value kept in Dcobject
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('DTID','Document type row id','DoctypeID','BI',NULL,'Y'),
('DTNA','Document type name','DOCTYPENAME','LO',NULL,'N'),
('DTBE','Belongs to','BELONGSTO','CS',NULL,'N'),
('DTUI','Document type','DOCTYPE','SH',NULL,'N'),
('DTA1','Access 1','DTACCESS1','CS',NULL,'N'),
('DTA2','Access 2','DTACCESS2','CS',NULL,'N'),
('DTA3','Access 3','DTACCESS3','CS',NULL,'N'),
('DTA4','Access 4','DTACCESS4','CS',NULL,'N'),
('DTA5','Access 5','DTACCESS5','CS',NULL,'N'),
('DTA6','Access 6','DTACCESS6','CS',NULL,'N'),
('DTA7','Access 7','DTACCESS7','CS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Doctype','DTID','Y','Y'),
('Doctype','DTNA','N','N'),
('Doctype','DTBE','N','N'),
('Doctype','DTUI','N','N'),
('Doctype','DTA1','N','N'),
('Doctype','DTA2','N','N'),
('Doctype','DTA3','N','N'),
('Doctype','DTA4','N','N'),
('Doctype','DTA5','N','N'),
('Doctype','DTA6','N','N'),
('Doctype','DTA7','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('Doctype','iDOCTYPE','DOCTYPE','INDEX');

-- Env: installation-wide values (ENVTBL); one row
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('EVID','Environment row id','EnvID','BI',NULL,'Y'),
('ELTS','Last time stamp','LASTSTAMP','DA',NULL,'N'),
('ERVE','Rights version','RIGHTSVERSION','IS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Env','EVID','Y','Y'),
('Env','ELTS','N','N'),
('Env','ERVE','N','N');

-- SchedulerPatient: the scheduler patients (SCHEDULERPATIENTTBL); their alert flags are copied into the order's
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0PAI','Patient ID','PATIENTID','BI',NULL,'Y'),
('0NAM','Patient name','PATNAME','PN',NULL,'N'),
('0BDT','Birth date','BIRTHDATE','DA',NULL,'N'),
('0SEX','Sex','SEX','CS',NULL,'N'),
('0SSN','Social security number','SSN','LO',NULL,'N'),
('0UPI','PACS patient ID','PACSPATID','LO',NULL,'N'),
('0PAD','Address','PATADDRESS','LO',NULL,'N'),
('0PHO','Phone','PATPHONE','LO',NULL,'N'),
('0PCI','City','PATCITY','LO',NULL,'N'),
('0PSE','State','PATSTATE','LO',NULL,'N'),
('0AL1','Contrast allergy','ALLERGY1','CS',NULL,'N'),
('0AL2','Iodine allergy','ALLERGY2','CS',NULL,'N'),
('0AL3','Latex allergy','ALLERGY3','CS',NULL,'N'),
('0AL4','Penicillin allergy','ALLERGY4','CS',NULL,'N'),
('0AL5','Sulfa allergy','ALLERGY5','CS',NULL,'N'),
('0AL6','Aspirin allergy','ALLERGY6','CS',NULL,'N'),
('0AL7','Codeine allergy','ALLERGY7','CS',NULL,'N'),
('0AL8','Morphine allergy','ALLERGY8','CS',NULL,'N'),
('0AL9','Shellfish allergy','ALLERGY9','CS',NULL,'N'),
('0AL0','Other allergy','ALLERGY0','CS',NULL,'N'),
('0PPR','Pregnant','PPREGNANT','CS',NULL,'N'),
('0PWA','Patient remark WA','PREMARKWA','LO',NULL,'N'),
('0PBW','Blood work','PALERTBW','CS',NULL,'N'),
('0PAC','Pacemaker','PALERTPA','CS',NULL,'N'),
('0MET','Metal implant','PALERTME','CS',NULL,'N'),
('0HOC','History of cancer','PALERTHC','CS',NULL,'N'),
('0HOB','History of bleeding','PALERTHB','CS',NULL,'N'),
('0WWM','Weight over table limit','PALERTWM','CS',NULL,'N'),
('0PSU','Previous surgery','PALERTPS','CS',NULL,'N'),
('0CLA','Claustrophobia','PALERTCL','CS',NULL,'N'),
('0DIA','Diabetes','PALERTDI','CS',NULL,'N'),
('0MMY','Mastectomy','PALERTMM','CS',NULL,'N'),
('0PIV','Previous IV contrast','PALERTPV','CS',NULL,'N'),
('0PGL','Glucophage','PALERTGL','CS',NULL,'N'),
('0PAH','Asthma','PALERTAH','CS',NULL,'N'),
('0PKP','Kidney problems','PALERTKP','CS',NULL,'N'),
('0PIP','Insulin pump','PALERTIP','CS',NULL,'N'),
('0PTB','Tuberculosis','PALERTTB','CS',NULL,'N'),
('0PGB','Gastric bypass','PALERTGB','CS',NULL,'N'),
('0PIE','Infection isolation','PALERTII','CS',NULL,'N'),
('0PWV','Patient remark WV','PREMARKWV','LO',NULL,'N'),
('0PWN','Patient remark WN','PREMARKWN','LO',NULL,'N'),
('0PWP','Patient remark WP','PREMARKWP','LO',NULL,'N'),
('0PWI','Patient remark WI','PREMARKWI','LO',NULL,'N'),
('0PAN','Patient remark AC','PREMARKAC','LO',NULL,'N'),
('0PAP','Patient remark AP','PREMARKAP','LO',NULL,'N'),
('0PAT','Patient remark AD','PREMARKAD','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerPatient','0PAI','Y','Y'),
('SchedulerPatient','0NAM','N','N'),
('SchedulerPatient','0BDT','N','N'),
('SchedulerPatient','0SEX','N','N'),
('SchedulerPatient','0SSN','N','N'),
('SchedulerPatient','0UPI','N','N'),
('SchedulerPatient','0PAD','N','N'),
('SchedulerPatient','0PHO','N','N'),
('SchedulerPatient','0PCI','N','N'),
('SchedulerPatient','0PSE','N','N'),
('SchedulerPatient','0AL1','N','N'),
('SchedulerPatient','0AL2','N','N'),
('SchedulerPatient','0AL3','N','N'),
('SchedulerPatient','0AL4','N','N'),
('SchedulerPatient','0AL5','N','N'),
('SchedulerPatient','0AL6','N','N'),
('SchedulerPatient','0AL7','N','N'),
('SchedulerPatient','0AL8','N','N'),
('SchedulerPatient','0AL9','N','N'),
('SchedulerPatient','0AL0','N','N'),
('SchedulerPatient','0PPR','N','N'),
('SchedulerPatient','0PWA','N','N'),
('SchedulerPatient','0PBW','N','N'),
('SchedulerPatient','0PAC','N','N'),
('SchedulerPatient','0MET','N','N'),
('SchedulerPatient','0HOC','N','N'),
('SchedulerPatient','0HOB','N','N'),
('SchedulerPatient','0WWM','N','N'),
('SchedulerPatient','0PSU','N','N'),
('SchedulerPatient','0CLA','N','N'),
('SchedulerPatient','0DIA','N','N'),
('SchedulerPatient','0MMY','N','N'),
('SchedulerPatient','0PIV','N','N'),
('SchedulerPatient','0PGL','N','N'),
('SchedulerPatient','0PAH','N','N'),
('SchedulerPatient','0PKP','N','N'),
('SchedulerPatient','0PIP','N','N'),
('SchedulerPatient','0PTB','N','N'),
('SchedulerPatient','0PGB','N','N'),
('SchedulerPatient','0PIE','N','N'),
('SchedulerPatient','0PWV','N','N'),
('SchedulerPatient','0PWN','N','N'),
('SchedulerPatient','0PWP','N','N'),
('SchedulerPatient','0PWI','N','N'),
('SchedulerPatient','0PAN','N','N'),
('SchedulerPatient','0PAP','N','N'),
('SchedulerPatient','0PAT','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerPatient','iPACSPATID','PACSPATID','INDEX');

-- SchedulerOrder: the scheduler orders and resource blocks (SCHEDULERORDERTBL);
-- STATE and BLOCK are named in SchedulerInterface's SQL
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0ZID','Order ID','ORDERID','BI',NULL,'Y'),
('0ZPI','Order patient','PATIENTID','fk',NULL,'N'),
('0ZDP','Order device procedure','DEVPROCID','fk',NULL,'N'),
('0ZRI','Order procedure','PROCEDUREID','fk',NULL,'N'),
('0ZAN','Accession number','ACCESSION','LO',NULL,'N'),
('0ZSS','Start','ORDERSTART','DA_TM',NULL,'N'),
('0ZSE','End','ORDEREND','DA_TM',NULL,'N'),
('0ZST','Order state','STATE','os',NULL,'N'),
('0ZCS','Check-in state','CHECKSTATE','IS',NULL,'N'),
('0ZBL','Block','BLOCK','yn',NULL,'N'),
('0ZGR','Block group','BLOCKGROUP','DA_TM',NULL,'N'),
('0ZVE','Revision','REVISION','DA_TM',NULL,'N'),
('0ZMT','Last modified','LASTMODIFIED','DA_TM',NULL,'N'),
('0ZNO','Note','ORDERNOTE','LT',NULL,'N'),
('0ZRC','Reason for change','CHANGEREASON','LT',NULL,'N'),
('0ZRF','Cancel reason','CANCELREASON','LT',NULL,'N'),
('0ZRO','Reason for order','ORDERREASON','LT',NULL,'N'),
('0ZWF','Workflow flag','WORKFLOWFLAG','CS',NULL,'N'),
('0ZTI','Order time','ORDERTIME','SH',NULL,'N'),
('0ZPY','Order priority','ORDERPRIORITY','IS',NULL,'N'),
('0ZLA','Laterality','LATERALITY','CS',NULL,'N'),
('0ZLM','Last menstrual date','LASTMENS','DA',NULL,'N'),
('0ZPR','Pregnant','PREGNANT','CS',NULL,'N'),
('0ZYT','Study date','ORDERSTUDYDATE','DA_TM',NULL,'N'),
('0ZDL','Deleted','SchedulerOrder_D','yn',NULL,'N'),
('0ZI9','ICD9 code','ICD9CODE','LO',NULL,'N'),
('0ZMN','Minor','MINOR','CS',NULL,'N'),
('0ZAM','Amount','AMOUNT','FD',NULL,'N'),
('0ZBA','Balance','BALANCE','FD',NULL,'N'),
('0ZA1','Contrast','CONTRAST','LO',NULL,'N'),
('0ZPA','Pacemaker','ALERTPA','CS',NULL,'N'),
('0ZME','Metal implant','ALERTME','CS',NULL,'N'),
('0ZHC','History of cancer','ALERTHC','CS',NULL,'N'),
('0ZHB','History of bleeding','ALERTHB','CS',NULL,'N'),
('0ZWM','Weight over table limit','ALERTWM','CS',NULL,'N'),
('0ZPS','Previous surgery','ALERTPS','CS',NULL,'N'),
('0ZCL','Claustrophobia','ALERTCL','CS',NULL,'N'),
('0ZDI','Diabetes','ALERTDI','CS',NULL,'N'),
('0ZMM','Mastectomy','ALERTMM','CS',NULL,'N'),
('0ZPV','Previous IV contrast','ALERTPV','CS',NULL,'N'),
('0ZGL','Glucophage','ALERTGL','CS',NULL,'N'),
('0ZAH','Asthma','ALERTAH','CS',NULL,'N'),
('0ZKP','Kidney problems','ALERTKP','CS',NULL,'N'),
('0ZIP','Insulin pump','ALERTIP','CS',NULL,'N'),
('0ZTB','Tuberculosis','ALERTTB','CS',NULL,'N'),
('0ZGB','Gastric bypass','ALERTGB','CS',NULL,'N'),
('0ZII','Infection isolation','ALERTII','CS',NULL,'N'),
('0ZBW','Blood work','ALERTBW','CS',NULL,'N'),
('0ZWA','Order remark WA','REMARKWA','LO',NULL,'N'),
('0ZWV','Order remark WV','REMARKWV','LO',NULL,'N'),
('0ZWN','Order remark WN','REMARKWN','LO',NULL,'N'),
('0ZWP','Order remark WP','REMARKWP','LO',NULL,'N'),
('0ZWI','Order remark WI','REMARKWI','LO',NULL,'N'),
('0ZAC','Order remark AC','REMARKAC','LO',NULL,'N'),
('0ZAP','Order remark AP','REMARKAP','LO',NULL,'N'),
('0ZAD','Order remark AD','REMARKAD','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerOrder','0ZID','Y','Y'),
('SchedulerOrder','0ZPI','N','N'),
('SchedulerOrder','0ZDP','N','N'),
('SchedulerOrder','0ZRI','N','N'),
('SchedulerOrder','0ZAN','N','N'),
('SchedulerOrder','0ZSS','N','N'),
('SchedulerOrder','0ZSE','N','N'),
('SchedulerOrder','0ZST','N','N'),
('SchedulerOrder','0ZCS','N','N'),
('SchedulerOrder','0ZBL','N','N'),
('SchedulerOrder','0ZGR','N','N'),
('SchedulerOrder','0ZVE','N','N'),
('SchedulerOrder','0ZMT','N','N'),
('SchedulerOrder','0ZNO','N','N'),
('SchedulerOrder','0ZRC','N','N'),
('SchedulerOrder','0ZRF','N','N'),
('SchedulerOrder','0ZRO','N','N'),
('SchedulerOrder','0ZWF','N','N'),
('SchedulerOrder','0ZTI','N','N'),
('SchedulerOrder','0ZPY','N','N'),
('SchedulerOrder','0ZLA','N','N'),
('SchedulerOrder','0ZLM','N','N'),
('SchedulerOrder','0ZPR','N','N'),
('SchedulerOrder','0ZYT','N','N'),
('SchedulerOrder','0ZDL','N','N'),
('SchedulerOrder','0ZI9','N','N'),
('SchedulerOrder','0ZMN','N','N'),
('SchedulerOrder','0ZAM','N','N'),
('SchedulerOrder','0ZBA','N','N'),
('SchedulerOrder','0ZA1','N','N'),
('SchedulerOrder','0ZPA','N','N'),
('SchedulerOrder','0ZME','N','N'),
('SchedulerOrder','0ZHC','N','N'),
('SchedulerOrder','0ZHB','N','N'),
('SchedulerOrder','0ZWM','N','N'),
('SchedulerOrder','0ZPS','N','N'),
('SchedulerOrder','0ZCL','N','N'),
('SchedulerOrder','0ZDI','N','N'),
('SchedulerOrder','0ZMM','N','N'),
('SchedulerOrder','0ZPV','N','N'),
('SchedulerOrder','0ZGL','N','N'),
('SchedulerOrder','0ZAH','N','N'),
('SchedulerOrder','0ZKP','N','N'),
('SchedulerOrder','0ZIP','N','N'),
('SchedulerOrder','0ZTB','N','N'),
('SchedulerOrder','0ZGB','N','N'),
('SchedulerOrder','0ZII','N','N'),
('SchedulerOrder','0ZBW','N','N'),
('SchedulerOrder','0ZWA','N','N'),
('SchedulerOrder','0ZWV','N','N'),
('SchedulerOrder','0ZWN','N','N'),
('SchedulerOrder','0ZWP','N','N'),
('SchedulerOrder','0ZWI','N','N'),
('SchedulerOrder','0ZAC','N','N'),
('SchedulerOrder','0ZAP','N','N'),
('SchedulerOrder','0ZAD','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerOrder','iPATIENTID','PATIENTID','INDEX'),
('SchedulerOrder','iDEVPROCID','DEVPROCID','INDEX'),
('SchedulerOrder','iPROCEDUREID','PROCEDUREID','INDEX'),
('SchedulerOrder','iORDERSTART','ORDERSTART','INDEX'),
('SchedulerOrder','iACCESSION','ACCESSION','INDEX'),
('SchedulerOrder','iBLOCKGROUP','BLOCKGROUP','INDEX');

-- SchedulerFacility: the facilities (SCHEDULERFACILITYTBL)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0FID','Facility ID','FACILITYID','BI',NULL,'Y'),
('0FNA','Facility','FACILITYNAME','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerFacility','0FID','Y','Y'),
('SchedulerFacility','0FNA','N','N');

-- SchedulerDevice: the scheduled devices (SCHEDULERDEVICETBL)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0DID','Device ID','DEVICEID','BI',NULL,'Y'),
('0DNA','Device','DEVICENAME','LO',NULL,'N'),
('0DAE','Device AE title','DEVICEAE','AE',NULL,'N'),
('0DTY','Device modality','DEVICETYPE','CS',NULL,'N'),
('0DLO','Device location','DEVICELOC','LO',NULL,'N'),
('0DFA','Device facility','FACILITYID','fk',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerDevice','0DID','Y','Y'),
('SchedulerDevice','0DNA','N','N'),
('SchedulerDevice','0DAE','N','N'),
('SchedulerDevice','0DTY','N','N'),
('SchedulerDevice','0DLO','N','N'),
('SchedulerDevice','0DFA','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerDevice','iFACILITYID','FACILITYID','INDEX');

-- SchedulerProcedure: the procedures (SCHEDULERPROCEDURETBL); the procedure with HBLOCK='yes' is the blocking one
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0HID','Procedure ID','PROCEDUREID','BI',NULL,'Y'),
('0HNA','Procedure','PROCNAME','LO',NULL,'N'),
('0HTY','Procedure modality','PROCMODALITY','CS',NULL,'N'),
('0HBP','Procedure body part','PROCBODYPART','LO',NULL,'N'),
('0HLA','Procedure laterality','PROCLATERALITY','CS',NULL,'N'),
('0HCP','CPT4 code','PROCCPT','SH',NULL,'N'),
('0HTI','Procedure duration','PROCTIME','IS',NULL,'N'),
('0HBL','Blocking procedure','HBLOCK','yn',NULL,'N'),
('0HCO','Procedure cost','PROCCOST','FD',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerProcedure','0HID','Y','Y'),
('SchedulerProcedure','0HNA','N','N'),
('SchedulerProcedure','0HTY','N','N'),
('SchedulerProcedure','0HBP','N','N'),
('SchedulerProcedure','0HLA','N','N'),
('SchedulerProcedure','0HCP','N','N'),
('SchedulerProcedure','0HTI','N','N'),
('SchedulerProcedure','0HBL','N','N'),
('SchedulerProcedure','0HCO','N','N');

-- SchedulerDeviceProcedure: the procedures each device can do (SCHEDULERDEVPROCTBL)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0EID','Device procedure ID','DEVPROCID','BI',NULL,'Y'),
('0EDI','Device procedure device','DEVICEID','fk',NULL,'N'),
('0EPI','Device procedure procedure','PROCEDUREID','fk',NULL,'N'),
('0EBL','Blocking device procedure','EBLOCK','yn',NULL,'N'),
('0ETI','Device procedure duration','DEVPROCTIME','IS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerDeviceProcedure','0EID','Y','Y'),
('SchedulerDeviceProcedure','0EDI','N','N'),
('SchedulerDeviceProcedure','0EPI','N','N'),
('SchedulerDeviceProcedure','0EBL','N','N'),
('SchedulerDeviceProcedure','0ETI','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerDeviceProcedure','iDEVICEID','DEVICEID','INDEX'),
('SchedulerDeviceProcedure','iPROCEDUREID','PROCEDUREID','INDEX');

-- SchedulerCombinedProcedure: the component procedures of a combined procedure (SCHEDULERCOMBPROCTBL),
-- several rows per procedure
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0CID','Combined procedure ID','COMBPROCID','BI',NULL,'Y'),
('0CHI','Combined procedure','PROCEDUREID','fk',NULL,'N'),
('0CPC','Component procedure','COMPPROCID','fk',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerCombinedProcedure','0CID','Y','Y'),
('SchedulerCombinedProcedure','0CHI','N','N'),
('SchedulerCombinedProcedure','0CPC','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerCombinedProcedure','iPROCEDUREID','PROCEDUREID','INDEX');

-- SchedulerProcedureInterRelation: the relations between procedures (SCHEDULERINTERTBL), e.g. NotPaidInCaseOf
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0RID','Procedure relation ID','INTERRELID','BI',NULL,'Y'),
('0RHI','Relation procedure','PROCEDUREID','fk',NULL,'N'),
('0RPC','Related procedure','RELPROCID','fk',NULL,'N'),
('0RTY','Relation type','RELTYPE','LO',NULL,'N'),
('0RU1','Relation condition','RELCONDITION','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerProcedureInterRelation','0RID','Y','Y'),
('SchedulerProcedureInterRelation','0RHI','N','N'),
('SchedulerProcedureInterRelation','0RPC','N','N'),
('SchedulerProcedureInterRelation','0RTY','N','N'),
('SchedulerProcedureInterRelation','0RU1','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerProcedureInterRelation','iPROCEDUREID','PROCEDUREID','INDEX');

-- SchedulerReferrer: the referring physicians (SCHEDULERREFERRERTBL);
-- REFERRERID and REFERRERNAME are named in DcFaxRep's SQL
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0XID','Referrer ID','REFERRERID','BI',NULL,'Y'),
('0XNA','Referring physician','REFERRERNAME','PN',NULL,'N'),
('0XPI','Referrer PIN','REFPIN','LO',NULL,'N'),
('0XCP','Referrer cell phone','REFCELLPHONE','LO',NULL,'N'),
('0XOA','Office address','REFADDRESS','LO',NULL,'N'),
('0XO2','Office address 2','REFADDRESS2','LO',NULL,'N'),
('0XCI','Referrer city','REFCITY','LO',NULL,'N'),
('0XST','Referrer state','REFSTATE','LO',NULL,'N'),
('0XZI','Referrer ZIP','REFZIP','LO',NULL,'N'),
('0XOP','Office phone','REFPHONE','LO',NULL,'N'),
('0XOF','Office fax','REFFAX','LO',NULL,'N'),
('0XF2','Fax 2','REFFAX2','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerReferrer','0XID','Y','Y'),
('SchedulerReferrer','0XNA','N','N'),
('SchedulerReferrer','0XPI','N','N'),
('SchedulerReferrer','0XCP','N','N'),
('SchedulerReferrer','0XOA','N','N'),
('SchedulerReferrer','0XO2','N','N'),
('SchedulerReferrer','0XCI','N','N'),
('SchedulerReferrer','0XST','N','N'),
('SchedulerReferrer','0XZI','N','N'),
('SchedulerReferrer','0XOP','N','N'),
('SchedulerReferrer','0XOF','N','N'),
('SchedulerReferrer','0XF2','N','N');

-- SchedulerOrderReferrer: the referrers of an order (SCHEDULERORDERREFERRERTBL)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0YID','Order referrer ID','ORDREFERRERID','BI',NULL,'Y'),
('0YOI','Order referrer order','ORDERID','fk',NULL,'N'),
('0YRI','Order referrer','REFERRERID','fk',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerOrderReferrer','0YID','Y','Y'),
('SchedulerOrderReferrer','0YOI','N','N'),
('SchedulerOrderReferrer','0YRI','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerOrderReferrer','iORDERID','ORDERID','INDEX'),
('SchedulerOrderReferrer','iREFERRERID','REFERRERID','INDEX');

-- SchedulerInsurer: the insurance providers (SCHEDULERINSURERTBL); INSURERID is named in OrderInsurerChange's SQL
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0IID','Insurer ID','INSURERID','BI',NULL,'Y'),
('0INA','Insurer','INSURERNAME','LO',NULL,'N'),
('0IPR','Pre-certification required','PRECERTREQ','CS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerInsurer','0IID','Y','Y'),
('SchedulerInsurer','0INA','N','N'),
('SchedulerInsurer','0IPR','N','N');

-- SchedulerPatientInsurer: the insurers of a patient (SCHEDULERPATIENTINSURERTBL)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0BID','Patient insurer ID','PATINSURERID','BI',NULL,'Y'),
('0BPI','Patient insurer patient','PATIENTID','fk',NULL,'N'),
('0BII','Patient insurer insurer','INSURERID','fk',NULL,'N'),
('0BPO','Policy number','PIPOLICY','LO',NULL,'N'),
('0BED','Effective date','PIEFFDATE','DA',NULL,'N'),
('0BTD','Termination date','PITERMDATE','DA',NULL,'N'),
('0BGR','Group number','PIGROUPNO','LO',NULL,'N'),
('0BAN','Insured name','PIINSNAME','LO',NULL,'N'),
('0BAS','Insured address','PIINSADDRESS','LO',NULL,'N'),
('0BAB','Insured birth date','PIINSBIRTH','LO',NULL,'N'),
('0BAR','Relation to insured','PIINSRELATION','LO',NULL,'N'),
('0BAE','Insured employer','PIINSEMPLOYER','LO',NULL,'N'),
('0BA2','Insured address 2','PIINSADDRESS2','LO',NULL,'N'),
('0BCI','Insured city','PIINSCITY','LO',NULL,'N'),
('0BST','Insured state','PIINSSTATE','LO',NULL,'N'),
('0BZI','Insured ZIP','PIINSZIP','LO',NULL,'N'),
('0BPH','Insured phone','PIINSPHONE','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerPatientInsurer','0BID','Y','Y'),
('SchedulerPatientInsurer','0BPI','N','N'),
('SchedulerPatientInsurer','0BII','N','N'),
('SchedulerPatientInsurer','0BPO','N','N'),
('SchedulerPatientInsurer','0BED','N','N'),
('SchedulerPatientInsurer','0BTD','N','N'),
('SchedulerPatientInsurer','0BGR','N','N'),
('SchedulerPatientInsurer','0BAN','N','N'),
('SchedulerPatientInsurer','0BAS','N','N'),
('SchedulerPatientInsurer','0BAB','N','N'),
('SchedulerPatientInsurer','0BAR','N','N'),
('SchedulerPatientInsurer','0BAE','N','N'),
('SchedulerPatientInsurer','0BA2','N','N'),
('SchedulerPatientInsurer','0BCI','N','N'),
('SchedulerPatientInsurer','0BST','N','N'),
('SchedulerPatientInsurer','0BZI','N','N'),
('SchedulerPatientInsurer','0BPH','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerPatientInsurer','iPATIENTID','PATIENTID','INDEX'),
('SchedulerPatientInsurer','iINSURERID','INSURERID','INDEX');

-- SchedulerOrderInsurer: the insurers of an order (SCHEDULERORDERINSURERTBL);
-- INSURERID is the old direct insurer link that OrderInsurerChange converts
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0QID','Order insurer ID','ORDINSURERID','BI',NULL,'Y'),
('0QOI','Order insurer order','ORDERID','fk',NULL,'N'),
('0QPI','Order insurer patient insurer','PATINSURERID','fk',NULL,'N'),
('0QII','Order insurer insurer (old)','INSURERID','fk',NULL,'N'),
('0QPE','Insurer amount','INSAMOUNT','FD',NULL,'N'),
('0QCN','Pre-certification number','PRECERTNO','LO',NULL,'N'),
('0QPO','Policy number','OIPOLICY','LO',NULL,'N'),
('0QED','Effective date','OIEFFDATE','DA',NULL,'N'),
('0QTD','Termination date','OITERMDATE','DA',NULL,'N'),
('0QGR','Group number','OIGROUPNO','LO',NULL,'N'),
('0QAN','Insured name','OIINSNAME','LO',NULL,'N'),
('0QAS','Insured address','OIINSADDRESS','LO',NULL,'N'),
('0QAB','Insured birth date','OIINSBIRTH','LO',NULL,'N'),
('0QAR','Relation to insured','OIINSRELATION','LO',NULL,'N'),
('0QAE','Insured employer','OIINSEMPLOYER','LO',NULL,'N'),
('0QA2','Insured address 2','OIINSADDRESS2','LO',NULL,'N'),
('0QCI','Insured city','OIINSCITY','LO',NULL,'N'),
('0QST','Insured state','OIINSSTATE','LO',NULL,'N'),
('0QZI','Insured ZIP','OIINSZIP','LO',NULL,'N'),
('0QPH','Insured phone','OIINSPHONE','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerOrderInsurer','0QID','Y','Y'),
('SchedulerOrderInsurer','0QOI','N','N'),
('SchedulerOrderInsurer','0QPI','N','N'),
('SchedulerOrderInsurer','0QII','N','N'),
('SchedulerOrderInsurer','0QPE','N','N'),
('SchedulerOrderInsurer','0QCN','N','N'),
('SchedulerOrderInsurer','0QPO','N','N'),
('SchedulerOrderInsurer','0QED','N','N'),
('SchedulerOrderInsurer','0QTD','N','N'),
('SchedulerOrderInsurer','0QGR','N','N'),
('SchedulerOrderInsurer','0QAN','N','N'),
('SchedulerOrderInsurer','0QAS','N','N'),
('SchedulerOrderInsurer','0QAB','N','N'),
('SchedulerOrderInsurer','0QAR','N','N'),
('SchedulerOrderInsurer','0QAE','N','N'),
('SchedulerOrderInsurer','0QA2','N','N'),
('SchedulerOrderInsurer','0QCI','N','N'),
('SchedulerOrderInsurer','0QST','N','N'),
('SchedulerOrderInsurer','0QZI','N','N'),
('SchedulerOrderInsurer','0QPH','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerOrderInsurer','iORDERID','ORDERID','INDEX'),
('SchedulerOrderInsurer','iPATINSURERID','PATINSURERID','INDEX');

-- SchedulerICD9: the ICD9 codes (SCHEDULERICD9TBL); an order refers to one by its code
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('09ID','ICD9 ID','ICD9ID','BI',NULL,'Y'),
('09CO','ICD9 code','ICD9CODE','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerICD9','09ID','Y','Y'),
('SchedulerICD9','09CO','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerICD9','iICD9CODE','ICD9CODE','INDEX');

-- SchedulerLog: the scheduler operation log (SCHEDULERLOGTBL); LOGEVENTDATE is named in SchedulerInterface's SQL
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('0LID','Log ID','LOGID','BI',NULL,'Y'),
('0LED','Event time','LOGEVENTDATE','DA_TM',NULL,'N'),
('0LTA','Entity','LOGENTITY','LO',NULL,'N'),
('0LAC','Action','LOGACTION','LO',NULL,'N'),
('0LIN','Information','LOGINFO','LT',NULL,'N'),
('0LUI','User','LOGUSER','LO',NULL,'N'),
('0LTY','Log type','LOGTYPE','CS',NULL,'N'),
('0LLS','Location','LOGLOCATION','LO',NULL,'N'),
('0LOI','Log order','ORDERID','fk',NULL,'N'),
('0LPI','Log patient','PATIENTID','fk',NULL,'N'),
('0LFA','Log facility','FACILITYID','fk',NULL,'N'),
('0LEI','Log procedure','PROCEDUREID','fk',NULL,'N'),
('0LII','Log insurer','INSURERID','fk',NULL,'N'),
('0L9I','Log ICD9 code','ICD9ID','fk',NULL,'N'),
('0LRI','Log referrer','REFERRERID','fk',NULL,'N'),
('0LDI','Log device','DEVICEID','fk',NULL,'N'),
('0LDP','Log device procedure','DEVPROCID','fk',NULL,'N'),
('0LSS','Log start','LOGSTART','DA_TM',NULL,'N'),
('0LSE','Log end','LOGEND','DA_TM',NULL,'N'),
('0LST','Log state','LOGSTATE','CS',NULL,'N'),
('0LRE','Reason','LOGREASON','LT',NULL,'N'),
('0LLP','Log patient name','LOGPATNAME','PN',NULL,'N'),
('0LPD','Log patient ID','LOGPATID','LO',NULL,'N'),
('0LLA','Log accession number','LOGACCESSION','LO',NULL,'N'),
('0LSD','Log study date','LOGSTUDYDATE','DA_TM',NULL,'N'),
('0LMO','Log modality','LOGMODALITY','LO',NULL,'N'),
('0LBP','Log body part','LOGBODYPART','LO',NULL,'N'),
('0LDS','Log description','LOGDESCR','LO',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('SchedulerLog','0LID','Y','Y'),
('SchedulerLog','0LED','N','N'),
('SchedulerLog','0LTA','N','N'),
('SchedulerLog','0LAC','N','N'),
('SchedulerLog','0LIN','N','N'),
('SchedulerLog','0LUI','N','N'),
('SchedulerLog','0LTY','N','N'),
('SchedulerLog','0LLS','N','N'),
('SchedulerLog','0LOI','N','N'),
('SchedulerLog','0LPI','N','N'),
('SchedulerLog','0LFA','N','N'),
('SchedulerLog','0LEI','N','N'),
('SchedulerLog','0LII','N','N'),
('SchedulerLog','0L9I','N','N'),
('SchedulerLog','0LRI','N','N'),
('SchedulerLog','0LDI','N','N'),
('SchedulerLog','0LDP','N','N'),
('SchedulerLog','0LSS','N','N'),
('SchedulerLog','0LSE','N','N'),
('SchedulerLog','0LST','N','N'),
('SchedulerLog','0LRE','N','N'),
('SchedulerLog','0LLP','N','N'),
('SchedulerLog','0LPD','N','N'),
('SchedulerLog','0LLA','N','N'),
('SchedulerLog','0LSD','N','N'),
('SchedulerLog','0LMO','N','N'),
('SchedulerLog','0LBP','N','N'),
('SchedulerLog','0LDS','N','N'),
('SchedulerLog','SYUI','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('SchedulerLog','iORDERID','ORDERID','INDEX'),
('SchedulerLog','iLOGEVENTDATE','LOGEVENTDATE','INDEX');

-- CallbackRegistry: which callback runs on which scheduler log action (CALLBACKREGISTRYTBL);
-- natural left join with CallbackURL on CBNAME
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('CBRI','Callback registration row id','CallbackRegistryID','BI',NULL,'Y'),
('CBNA','Callback name','CBNAME','LO',NULL,'N'),
('CBAC','Active','ACTIVE','CS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('CallbackRegistry','CBRI','Y','Y'),
('CallbackRegistry','CBNA','N','N'),
('CallbackRegistry','0LAC','N','N'),
('CallbackRegistry','CBAC','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('CallbackRegistry','iLOGACTION','LOGACTION','INDEX');

-- CallbackURL: the URL of each callback (CALLBACKURLTBL)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('CBUI','Callback URL row id','CallbackURLID','BI',NULL,'Y'),
('CBUR','URL','URL','UC',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('CallbackURL','CBUI','Y','Y'),
('CallbackURL','CBNA','N','N'),
('CallbackURL','CBUR','N','N');
INSERT INTO Dcfldndx (TABLENAME, NAME, NDX, TYPE) VALUES
('CallbackURL','uCBNAME','CBNAME','UNIQUE');

-- UsersFolders: pseudo table (no SQL table): the users' folders with their study counts (UserFolderResult)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('LUSR','List user','LISTUSER','LO',NULL,'N'),
('LITM','Studies','FOLDERITEMS','IS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('UsersFolders','LUSR','N','Y'),
('UsersFolders','FLDR','N','Y'),
('UsersFolders','LITM','N','N');

-- UsersLists: pseudo table (no SQL table): the users' saved lists and their list actions (IMTypeac, DcAction.getFID)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('LLST','List','LISTNAME','LO',NULL,'N'),
('NOTF','Notify','ACTNOTIFY','ac',NULL,'N'),
('AFWD','Forward','ACTFORWARD','ac',NULL,'N'),
('APRN','Print report','ACTPRINT','ac',NULL,'N'),
('AFAX','Fax report','ACTFAX','ac',NULL,'N'),
('ADEL','Purge','ACTPURGE','ac',NULL,'N'),
('ACPY','Copy','ACTCOPY','ac',NULL,'N'),
('AEDI','Edit','ACTEDIT','ac',NULL,'N'),
('ACPR','Compress','ACTCOMPRESS','ac',NULL,'N'),
('ARET','Retrieve','ACTRETRIEVE','ac',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('UsersLists','LUSR','N','Y'),
('UsersLists','LLST','N','Y'),
('UsersLists','NOTF','N','N'),
('UsersLists','AFWD','N','N'),
('UsersLists','APRN','N','N'),
('UsersLists','AFAX','N','N'),
('UsersLists','ADEL','N','N'),
('UsersLists','ACPY','N','N'),
('UsersLists','AEDI','N','N'),
('UsersLists','ACPR','N','N'),
('UsersLists','ARET','N','N');

-- Tasks: pseudo table (no SQL table): the task daemon's queues (TaskObject.getInfoArray)
INSERT INTO Dcfields (COLID, UINAME, DBNAME, VR, DICOMTAG, ISNOTNULL) VALUES
('1TID','Task','TTASKID','LO',NULL,'N'),
('1QUE','Queue','TQUEUE','qu',NULL,'N'),
('1JID','Job','TJOBID','LO',NULL,'N'),
('1SID','Subjob','TSUBJOBID','LO',NULL,'N'),
('1SNO','Subjob number','TSUBJOBNO','LO',NULL,'N'),
('1PRI','Priority','TPRIORITY','IS',NULL,'N'),
('1BPR','Base priority','TBASEPRIO','IS',NULL,'N'),
('1RPR','Relative priority','TRELPRIO','IS',NULL,'N'),
('1DAT','Created','TDATE','DA_TM',NULL,'N'),
('1RTI','Retry time','TRETRYTIME','DA_TM',NULL,'N'),
('1JNA','Job name','TJOBNAME','LO',NULL,'N'),
('1USE','Task user','TUSER','LO',NULL,'N'),
('1SCN','Script','TSCRIPT','LO',NULL,'N'),
('1COM','Command','TCOMMAND','LT',NULL,'N'),
('1SNA','Task name','TNAME','LO',NULL,'N'),
('1TYP','Task type','TTYPE','CS',NULL,'N'),
('1RET','Retries','TRETRIES','IS',NULL,'N'),
('1RES','Resources','TRESOURCES','LO',NULL,'N'),
('1PST','Script state','TSCRIPTSTATE','LO',NULL,'N'),
('1PPE','Script progress','TSCRIPTPROGRESS','LO',NULL,'N'),
('1TRT','Running seconds','TRUNTIME','IS',NULL,'N'),
('1TNO','Tasks','TTASKCOUNT','IS',NULL,'N');
INSERT INTO Dctables (TABLENAME, COLID, AUTO_INC, ID_FIELD) VALUES
('Tasks','1TID','N','Y'),
('Tasks','1QUE','N','N'),
('Tasks','1JID','N','N'),
('Tasks','1SID','N','N'),
('Tasks','1SNO','N','N'),
('Tasks','1PRI','N','N'),
('Tasks','1BPR','N','N'),
('Tasks','1RPR','N','N'),
('Tasks','1DAT','N','N'),
('Tasks','1RTI','N','N'),
('Tasks','1JNA','N','N'),
('Tasks','1USE','N','N'),
('Tasks','1SCN','N','N'),
('Tasks','1COM','N','N'),
('Tasks','1SNA','N','N'),
('Tasks','1TYP','N','N'),
('Tasks','1RET','N','N'),
('Tasks','1RES','N','N'),
('Tasks','1PST','N','N'),
('Tasks','1PPE','N','N'),
('Tasks','1TRT','N','N'),
('Tasks','1TNO','N','N');
