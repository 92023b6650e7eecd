-- Sample data of the example and the tests, loaded by stubs/start-db into the stand-in database.
SET client_min_messages = warning;
DROP SCHEMA IF EXISTS bsj CASCADE;
CREATE SCHEMA bsj;
CREATE TABLE bsj.invoice_lines (invoice_id int, item varchar(40), qty int, price numeric(9,2));
INSERT INTO bsj.invoice_lines VALUES
	(1354, 'Bolts', 100, 0.25), (1354, 'Nuts', 100, 0.10), (1354, 'Washers', 50, 0.05),
	(1355, 'Hinge', 2, 4.50);
-- The stand-in's form of the call in main: {? = call bsj.get_invoice_rpt_recs_by_id(1354)}
CREATE FUNCTION bsj.get_invoice_rpt_recs_by_id(invoice int) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE c refcursor;
BEGIN
	OPEN c FOR SELECT item, qty, price FROM bsj.invoice_lines WHERE invoice_id = invoice ORDER BY item;
	RETURN c;
END $$;
