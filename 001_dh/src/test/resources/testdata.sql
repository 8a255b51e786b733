-- Test data: the active user testuser (also the in-process user) and the inactive user olduser,
-- over a small project tree. Load into the dh2 database; it first clears the tables.
DELETE FROM T_TIMEREG;
DELETE FROM ALC_ALLOC;
DELETE FROM TK_TIMECART;
DELETE FROM TP_TIMEREG_TPL;
DELETE FROM RS_RESOURCE;
DELETE FROM NI_NODEIDS;
DELETE FROM N_NODE;
DELETE FROM NT_NODETYPE;
DELETE FROM P_PERSON;
INSERT INTO P_PERSON (PERS_ID, INIT, PERS_STAT, CPASSWORD) VALUES (1, 'testuser', 'actief', 'geheim'), (2, 'olduser', 'inactief', 'geheim');
INSERT INTO NT_NODETYPE (NT_TYPE_ID, NT_CAN_ALLOC) VALUES (1, 0), (2, 1);
INSERT INTO N_NODE (N_NODE_ID, N_PARENT_ID, N_CODE, N_NAME, NT_TYPE_ID, N_ARCHIVE, N_MEMBER_ID, RL_ID) VALUES
  (1, NULL, 'ROOT', 'Root', 1, 0, 1, 1),
  (10, 1, 'KLA', 'Klant A', 1, 0, 10, 1),
  (11, 10, 'KLA-X', 'Project X', 2, 0, 11, 1),
  (12, 10, 'KLA-Y', 'Project Y', 2, 0, 12, 1),
  (13, 10, 'KLA-O', 'Oud project', 2, 1, 13, 1),
  (20, 1, 'INT', 'Intern', 2, 0, 20, 1);
INSERT INTO NI_NODEIDS (NI_PARENT_ID, NI_CHILD_ID) VALUES
  (1, 1), (1, 10), (1, 11), (1, 12), (1, 13), (1, 20), (10, 10), (10, 11), (10, 12), (10, 13), (11, 11), (12, 12), (13, 13), (20, 20);
-- testuser may book on Project X; on Project Y only until 2020; on Intern not at all.
INSERT INTO RS_RESOURCE (RS_ID, PERS_ID, N_NODE_ID, RL_ID, RS_START, RS_END, RS_HOUR_AVAIL, RS_RATE) VALUES
  (1, 1, 11, 1, '2000-01-01', '2099-12-31', 40, 0),
  (2, 1, 12, 1, '2000-01-01', '2020-12-31', 40, 0),
  (3, 2, 11, 1, '2000-01-01', '2099-12-31', 40, 0);
INSERT INTO TP_TIMEREG_TPL (TP_TIMETPL_ID, PERS_ID, N_NODE_ID) VALUES (1, 1, 11), (2, 1, 12);
-- The week of 2024-03-04 is open and holds 2.5 hours on Project X on Tuesday 2024-03-05;
-- the week of 2024-03-11 is closed.
INSERT INTO TK_TIMECART (TK_ID, PERS_ID, TS_ID, TK_START, TK_END, TK_COMMENT, TK_AUT) VALUES
  (1, 1, 1, '2024-03-04', '2024-03-10', '', 0),
  (2, 1, 2, '2024-03-11', '2024-03-17', '', 0);
INSERT INTO ALC_ALLOC (ALC_ALLOC_ID, N_NODE_ID, PERS_ID) VALUES (1, 11, 1);
INSERT INTO T_TIMEREG (T_ID, ALC_ALLOC_ID, TK_ID, T_DATE, T_TIME, T_COMMENT) VALUES (1, 1, 1, '2024-03-05', 150, 'bouwen');
COMMIT;
