-- STAND-IN settings: the fintech_config rows that point the service at the local Perfios and LOS
-- stand-in (stubs/PerfiosGstStub.java on port 8090) and at the sample keys in stubs/keys/.
-- Loaded by stubs/start.sh at every start; a row that is there already keeps its value.
INSERT INTO fintech_config (name, value) VALUES
    ('perfios.gst.base_url', 'http://localhost:8090'),
    ('perfios.gst.upload.base.url', 'http://localhost:8090'),
    ('perfios.gst.host', 'localhost:8090'),
    ('perfios.gst.organization', 'sampleLenderMSME'),
    ('perfios.gst.organisation_key', '4df6ad9b26069a17784f3924e7842f36'),
    ('perfios.gst.fileembedded.flag', 'false'),
    ('perfios.gst.pvtkeysign', 'stubs/keys/lender_sign_private.pem'),
    ('perfios.gst.pvtpiiname', 'stubs/keys/perfios_public.pem'),
    ('perfios.gst.pvtbodykeysign', 'stubs/keys/perfios_public.pem'),
    ('perfios.gst.inittxn.url', '/gst/api/v2/organisations/<organisationName>/transactions'),
    ('perfios.gst.login.tranx.url', '/gst/api/v2/organisations/<organisationName>/transactions/<perfiosTransactionId>'),
    ('perfios.gst.retrieveReports.url', '/gst/api/v2/organisations/<organisationName>/transactions/<perfiosTransactionId>/reports'),
    ('perfios.gst.upload.starttxn.url', '/gst/api/v2/organisations/<organisationName>/upload/transactions'),
    ('perfios.gst.upload.file.url', '/gst/api/v2/organisations/<organisationName>/upload/transactions/<perfiosTransactionId>/files'),
    ('perfios.gst.processtxn.url', '/gst/api/v2/organisations/<organisationName>/upload/transactions/<perfiosTransactionId>/process'),
    ('perfios.gst.upload.txnstatus.url', '/gst/api/v2/organisations/<organisationName>/upload/transactions/<perfiosTransactionId>'),
    ('perfios.gst.upload.reterievereport.url', '/gst/api/v2/organisations/<organisationName>/upload/transactions/<perfiosTransactionId>/report'),
    ('perfios.gst.los.url', 'http://localhost:8090/los/gst/callback'),
    ('perfios.gst.inittxn.mock_flag', 'false'),
    ('perfios.gst.login.txnstatus.mock_flag', 'false'),
    ('perfios.gst.retrieveReports.mock_flag', 'false'),
    ('perfios.gst.upload.starttxn.mock_flag', 'false'),
    ('perfios.gst.upload.file.mock_flag', 'false'),
    ('perfios.gst.processtxn.mock_flag', 'false'),
    ('perfios.gst.upload.txnstatus.mock_flag', 'false'),
    ('perfios.gst.reterievereport.mock_flag', 'false'),
    ('perfios.gst.uploadcallback.mock_flag', 'false'),
    ('perfios.gst.proxy.enabled', 'false')
ON CONFLICT (name) DO NOTHING;
