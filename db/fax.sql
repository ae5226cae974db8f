-- Fax provider "hansol": the procedure the sender calls over fax.jdbc.* (mts/fax/hansol/FaxSendManager.java),
-- in a database "dbo". It keeps each call's values in dbo.fax_send and answers a number and a message.
CREATE DATABASE IF NOT EXISTS dbo CHARACTER SET utf8mb4;
GRANT ALL ON dbo.* TO 'mts'@'localhost';
GRANT ALL ON dbo.* TO 'mts'@'127.0.0.1';
CREATE TABLE IF NOT EXISTS dbo.fax_send (fax_id BIGINT AUTO_INCREMENT PRIMARY KEY, user_id VARCHAR(30),
  user_pw VARCHAR(30), subject VARCHAR(200), ori_po_number VARCHAR(30), send_to_txt VARCHAR(30), send_to_code VARCHAR(30),
  receiver_nm VARCHAR(100), receiver_ph VARCHAR(30), receiver_mobile VARCHAR(30), receiver_email VARCHAR(100),
  receiver_cc_name VARCHAR(100), receiver_cc_ph VARCHAR(30), sender_nm VARCHAR(100), sender_ph VARCHAR(30),
  sender_email VARCHAR(100), etc1 VARCHAR(100), etc2 VARCHAR(100), reserv_time DATETIME, fax_number VARCHAR(30),
  origin_data VARCHAR(200), service_type VARCHAR(10), service_no VARCHAR(20), result_seq VARCHAR(20),
  svc_id VARCHAR(50), list_seq VARCHAR(20), call_dt DATETIME DEFAULT CURRENT_TIMESTAMP);
DELIMITER //
CREATE OR REPLACE PROCEDURE dbo.sp_HS_App_FaxSend(IN sUserID VARCHAR(30), IN sUserPW VARCHAR(30),
  IN Subject VARCHAR(200), IN OriPONumber VARCHAR(30), IN SendToTxt VARCHAR(30), IN SendToCode VARCHAR(30),
  IN ReceiverNm VARCHAR(100), IN ReceiverPh VARCHAR(30), IN ReceiverMobile VARCHAR(30), IN ReceiverEmail VARCHAR(100),
  IN ReceiverCCName VARCHAR(100), IN ReceiverCCPh VARCHAR(30), IN SenderNm VARCHAR(100), IN SenderPh VARCHAR(30),
  IN SenderEmail VARCHAR(100), IN Etc1 VARCHAR(100), IN Etc2 VARCHAR(100), IN ReservTime DATETIME,
  IN FaxNumber VARCHAR(30), IN OriginData VARCHAR(200), IN ServiceType VARCHAR(10), IN ServiceNo VARCHAR(20),
  IN ResultSeq VARCHAR(20), IN SvcId VARCHAR(50), IN ListSeq VARCHAR(20), OUT OutputPrm1 INT, OUT OutputPrm2 VARCHAR(100))
BEGIN
  INSERT INTO dbo.fax_send (user_id, user_pw, subject, ori_po_number, send_to_txt, send_to_code, receiver_nm,
    receiver_ph, receiver_mobile, receiver_email, receiver_cc_name, receiver_cc_ph, sender_nm, sender_ph, sender_email,
    etc1, etc2, reserv_time, fax_number, origin_data, service_type, service_no, result_seq, svc_id, list_seq)
  VALUES (sUserID, sUserPW, Subject, OriPONumber, SendToTxt, SendToCode, ReceiverNm, ReceiverPh, ReceiverMobile,
    ReceiverEmail, ReceiverCCName, ReceiverCCPh, SenderNm, SenderPh, SenderEmail, Etc1, Etc2, ReservTime, FaxNumber,
    OriginData, ServiceType, ServiceNo, ResultSeq, SvcId, ListSeq);
  SET OutputPrm1 = LAST_INSERT_ID();
  SET OutputPrm2 = 'OK';
END //
DELIMITER ;
