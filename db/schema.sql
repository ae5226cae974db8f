-- Schema of the main database (MariaDB; the server runs with lower_case_table_names=1 and IGNORE_SPACE).
-- Only the tables and columns the code reads or writes.

-- results and send logs (all channels)
CREATE TABLE IF NOT EXISTS nvsendresult (campaign_no INT, result_seq BIGINT, log_sts VARCHAR(10), success_cnt INT DEFAULT 0,
  etc_except_cnt INT DEFAULT 0, target_cnt INT DEFAULT 0, start_dt VARCHAR(8));
CREATE TABLE IF NOT EXISTS nvtestsendresult (campaign_no INT, result_seq BIGINT, log_sts VARCHAR(10), success_cnt INT DEFAULT 0,
  etc_except_cnt INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS nvecaresendresult (ecare_no INT, result_seq BIGINT, log_sts VARCHAR(10), result_sts VARCHAR(10),
  end_dt VARCHAR(8), end_tm VARCHAR(6), send_cnt INT DEFAULT 0, success_cnt INT DEFAULT 0, fail_cnt INT DEFAULT 0,
  unknown_user_cnt INT DEFAULT 0, unknown_host_cnt INT DEFAULT 0, smtp_except_cnt INT DEFAULT 0, no_route_cnt INT DEFAULT 0,
  refused_cnt INT DEFAULT 0, etc_except_cnt INT DEFAULT 0, invalid_address_cnt INT DEFAULT 0, result_desc VARCHAR(1000),
  target_cnt INT DEFAULT 0, start_dt VARCHAR(8));
CREATE TABLE IF NOT EXISTS nvtestecaresendresult (ecare_no INT, result_seq BIGINT, success_cnt INT DEFAULT 0,
  etc_except_cnt INT DEFAULT 0);

CREATE TABLE IF NOT EXISTS nvsendlog (campaign_no INT, result_seq BIGINT, sid VARCHAR(20), list_seq VARCHAR(20),
  record_seq VARCHAR(20), send_dt VARCHAR(8), send_tm VARCHAR(6), customer_email VARCHAR(200), customer_key VARCHAR(200),
  customer_nm VARCHAR(200), error_cd VARCHAR(10), send_domain VARCHAR(200), slot1 VARCHAR(500), slot2 VARCHAR(500),
  req_dept_id VARCHAR(50), req_user_id VARCHAR(50), seq VARCHAR(50), err_msg VARCHAR(1000), resend_yn VARCHAR(1),
  part_message TEXT, tmpl_cd VARCHAR(50), message_key VARCHAR(100));
CREATE TABLE IF NOT EXISTS nvtestsendlog LIKE nvsendlog;
CREATE TABLE IF NOT EXISTS nvecaresendlog (ecare_no INT, result_seq BIGINT, sid VARCHAR(20), list_seq VARCHAR(20),
  record_seq VARCHAR(20), send_dt VARCHAR(8), send_tm VARCHAR(6), customer_email VARCHAR(200), customer_key VARCHAR(200),
  customer_nm VARCHAR(200), error_cd VARCHAR(10), send_domain VARCHAR(200), slot1 VARCHAR(500), slot2 VARCHAR(500),
  slot3 VARCHAR(500), slot4 VARCHAR(500), slot5 VARCHAR(500), slot6 VARCHAR(500), slot7 VARCHAR(500), slot8 VARCHAR(500),
  slot9 VARCHAR(500), slot10 VARCHAR(500), req_dept_id VARCHAR(50), req_user_id VARCHAR(50), seq VARCHAR(50),
  err_msg VARCHAR(1000), resend_yn VARCHAR(1), part_message TEXT, tmpl_cd VARCHAR(50), message_key VARCHAR(100));
CREATE TABLE IF NOT EXISTS nvtestecaresendlog LIKE nvecaresendlog;
CREATE TABLE IF NOT EXISTS nv_spam_sendlog (campaign_no INT, ecare_no INT, result_seq BIGINT, sid VARCHAR(20),
  list_seq VARCHAR(20), record_seq VARCHAR(20), customer_key VARCHAR(200), send_domain VARCHAR(200));
CREATE TABLE IF NOT EXISTS nvsenderr (channel_type VARCHAR(2), category_cd VARCHAR(20), error_cd VARCHAR(10));

-- mail
CREATE TABLE IF NOT EXISTS nv_svc_divide (task_id VARCHAR(30), server_id VARCHAR(20), client VARCHAR(4), divide_seq INT,
  target_cnt INT, start_dt VARCHAR(14), send_cnt INT, end_dt VARCHAR(14), status VARCHAR(4));
CREATE TABLE IF NOT EXISTS nvmimeinfolog (campaign_no INT, result_seq BIGINT, sid VARCHAR(20), list_seq VARCHAR(20),
  record_seq VARCHAR(20), send_dt VARCHAR(8), send_tm VARCHAR(6), customer_email VARCHAR(200), customer_key VARCHAR(200),
  customer_nm VARCHAR(200), handler_index INT, file_index INT, start_offset BIGINT, end_offset BIGINT,
  mime_full_path VARCHAR(500));
CREATE TABLE IF NOT EXISTS nvecaremimeinfolog (ecare_no INT, result_seq BIGINT, sid VARCHAR(20), list_seq VARCHAR(20),
  record_seq VARCHAR(20), send_dt VARCHAR(8), send_tm VARCHAR(6), customer_email VARCHAR(200), customer_key VARCHAR(200),
  customer_nm VARCHAR(200), handler_index INT, file_index INT, start_offset BIGINT, end_offset BIGINT,
  mime_full_path VARCHAR(500));
CREATE TABLE IF NOT EXISTS nvcampaign (campaign_no INT, segment_no INT);
CREATE TABLE IF NOT EXISTS nvecaremsg (ecare_no INT, segment_no INT, trace_term INT, open_type VARCHAR(20));
CREATE TABLE IF NOT EXISTS nvsegment (segment_no INT, dbinfo_seq INT, sqlhead TEXT, sqlbody TEXT, sqltail TEXT);
CREATE TABLE IF NOT EXISTS nvdbinfo (dbinfo_seq INT, server_nm VARCHAR(100), driver_nm VARCHAR(200), driver_dsn VARCHAR(500),
  dbuser_id VARCHAR(100), dbpassword VARCHAR(200), encoding VARCHAR(30), decoding VARCHAR(30), dbkind VARCHAR(20),
  testquery VARCHAR(200));

-- SMS / LMS / MMS gateway tables
CREATE TABLE IF NOT EXISTS em_tran (tran_pr BIGINT AUTO_INCREMENT PRIMARY KEY, tran_id VARCHAR(50), tran_phone VARCHAR(20),
  tran_callback VARCHAR(20), tran_status VARCHAR(2), tran_date DATETIME, tran_msg TEXT, tran_etc2 VARCHAR(100),
  tran_etc3 VARCHAR(100), tran_etc4 VARCHAR(100), tran_type VARCHAR(4), service_type VARCHAR(4), service_no VARCHAR(20),
  result_seq VARCHAR(30), seq VARCHAR(50), svc_id VARCHAR(50), slot1 VARCHAR(500), slot2 VARCHAR(500),
  req_user_id VARCHAR(50), req_dept_id VARCHAR(50), list_seq VARCHAR(20));
CREATE TABLE IF NOT EXISTS em_tran_mms (mms_seq BIGINT AUTO_INCREMENT PRIMARY KEY, file_cnt INT, mms_body TEXT,
  mms_subject VARCHAR(200), file_type1 VARCHAR(10), file_name1 VARCHAR(500), service_dep1 VARCHAR(10),
  file_type2 VARCHAR(10), file_name2 VARCHAR(500), service_dep2 VARCHAR(10), file_type3 VARCHAR(10),
  file_name3 VARCHAR(500), service_dep3 VARCHAR(10));

-- Kakao gateway tables
CREATE TABLE IF NOT EXISTS mzsendtran (sn VARCHAR(100) PRIMARY KEY, sender_key VARCHAR(100), channel VARCHAR(2),
  phone_num VARCHAR(20), tmpl_cd VARCHAR(50), snd_msg TEXT, sms_snd_num VARCHAR(20), req_dept_cd VARCHAR(50),
  req_usr_id VARCHAR(50), req_dtm VARCHAR(14), tran_sts VARCHAR(2), sms_snd_yn VARCHAR(1), service_type VARCHAR(4),
  service_no VARCHAR(20), result_seq VARCHAR(30), snd_type VARCHAR(4), subject VARCHAR(200), attachment TEXT,
  sms_gb VARCHAR(4), slot1 VARCHAR(500), slot2 VARCHAR(500), customer_key VARCHAR(200), list_seq VARCHAR(20),
  ad_flag VARCHAR(1), image_path VARCHAR(500), msg_grp_cd VARCHAR(50), user_key VARCHAR(100), title VARCHAR(200),
  supplement TEXT, message_type VARCHAR(10), tr_type_cd VARCHAR(10));
CREATE TABLE IF NOT EXISTS mzftsendtran LIKE mzsendtran;
CREATE TABLE IF NOT EXISTS mzbtsendtran (sn VARCHAR(100) PRIMARY KEY, sender_key VARCHAR(100), channel VARCHAR(2),
  phone_num VARCHAR(20), tmpl_cd VARCHAR(50), msg_type VARCHAR(10), req_dept_cd VARCHAR(50), req_usr_id VARCHAR(50),
  req_dtm VARCHAR(14), tran_sts VARCHAR(2), service_type VARCHAR(4), service_no VARCHAR(20), result_seq VARCHAR(30),
  slot1 VARCHAR(500), slot2 VARCHAR(500), cont_type VARCHAR(10), tmpl_type VARCHAR(10), snd_msg TEXT, attachment TEXT,
  customer_key VARCHAR(200), list_seq VARCHAR(20));

-- e-care and Kakao lookups (sw.tms.service.ServiceUtils, sw.lib.data.BaseDao)
CREATE TABLE IF NOT EXISTS nvecarequery (ecare_no INT, query_seq INT, dbinfo_seq INT, query TEXT, query_type VARCHAR(10),
  execute_type VARCHAR(10), result_id VARCHAR(100));
CREATE TABLE IF NOT EXISTS nvecaremultipartfile (ecare_no INT, file_seq INT, file_type VARCHAR(10), file_path VARCHAR(500),
  secu_field VARCHAR(100), enc_yn VARCHAR(1));
CREATE TABLE IF NOT EXISTS nvecarecontents (ecare_no INT, contents_no INT, tmpl_ver INT);
CREATE TABLE IF NOT EXISTS nvalimtalktmpl (contents_no INT, tmpl_cd VARCHAR(50), sender_key VARCHAR(100));
CREATE TABLE IF NOT EXISTS nvtraceurl (open_url VARCHAR(500), reject_url VARCHAR(500), link_url VARCHAR(500));
