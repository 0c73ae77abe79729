-- setup.sql: the PostgreSQL 15 side of the server stand-in (stubs/server/StandIn.java), test scaffolding.
-- stubs/start-server.sh loads it once with psql as the PostgreSQL superuser (when database "TEST" is
-- missing), the large-object functions at its end on every start. It creates what the driver's tests
-- and the driver's own SQL need and PostgreSQL lacks:
-- - roles "SYSTEM" (password 'manager', md5, superuser) and "PLAINUSER" (password 'plain', for
--   cleartext authentication), in upper case like the driver sends them; "ROOT" (password 'osauth'), the
--   role of the operating-system account root for OS login (OSAuth: the stand-in logs it in);
-- - database "TEST" owned by "SYSTEM", whose search_path reaches the schema sys_catalog;
-- - in "TEST", schema sys_catalog: views over pg_catalog under the sys_ names the driver's SQL reads
--   (name values upper-cased: the driver's server folds unquoted names to upper case), sys_package
--   (empty), sys_component, the functions the driver calls by name, the large-object functions behind
--   the fastpath ids PostgreSQL lacks, and the types blob and clob (a large-object oid each).

-- md5 for every password (the driver speaks no scram), also for unknown users' mock challenge.
ALTER SYSTEM SET password_encryption = 'md5';
DO $$ BEGIN PERFORM pg_reload_conf(); END $$;
SET password_encryption = 'md5';
DO $$
BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'SYSTEM') THEN
		CREATE ROLE "SYSTEM" LOGIN SUPERUSER;
	END IF;
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'PLAINUSER') THEN
		CREATE ROLE "PLAINUSER" LOGIN;
	END IF;
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'ROOT') THEN
		CREATE ROLE "ROOT" LOGIN;
	END IF;
END
$$;
ALTER ROLE "SYSTEM" PASSWORD 'manager';
ALTER ROLE "PLAINUSER" PASSWORD 'plain';
ALTER ROLE "ROOT" PASSWORD 'osauth';

CREATE DATABASE "TEST" OWNER "SYSTEM";
-- pg_catalog comes after sys_catalog so that sys_catalog.setseed takes the place of the built-in one.
ALTER DATABASE "TEST" SET search_path = "$user", public, sys_catalog, pg_catalog;

\connect "TEST"
SET client_min_messages = warning;
CREATE SCHEMA sys_catalog;
GRANT USAGE ON SCHEMA sys_catalog TO PUBLIC;
SET search_path = sys_catalog, pg_catalog;

-- Types blob and clob: a large-object oid, with the I/O of oid.
CREATE TYPE blob;
CREATE FUNCTION blob_in(cstring) RETURNS blob LANGUAGE internal IMMUTABLE STRICT AS 'oidin';
CREATE FUNCTION blob_out(blob) RETURNS cstring LANGUAGE internal IMMUTABLE STRICT AS 'oidout';
CREATE FUNCTION blob_recv(internal) RETURNS blob LANGUAGE internal IMMUTABLE STRICT AS 'oidrecv';
CREATE FUNCTION blob_send(blob) RETURNS bytea LANGUAGE internal IMMUTABLE STRICT AS 'oidsend';
CREATE TYPE blob (INPUT = blob_in, OUTPUT = blob_out, RECEIVE = blob_recv, SEND = blob_send, LIKE = oid);
CREATE TYPE clob;
CREATE FUNCTION clob_in(cstring) RETURNS clob LANGUAGE internal IMMUTABLE STRICT AS 'oidin';
CREATE FUNCTION clob_out(clob) RETURNS cstring LANGUAGE internal IMMUTABLE STRICT AS 'oidout';
CREATE FUNCTION clob_recv(internal) RETURNS clob LANGUAGE internal IMMUTABLE STRICT AS 'oidrecv';
CREATE FUNCTION clob_send(clob) RETURNS bytea LANGUAGE internal IMMUTABLE STRICT AS 'oidsend';
CREATE TYPE clob (INPUT = clob_in, OUTPUT = clob_out, RECEIVE = clob_recv, SEND = clob_send, LIKE = oid);
CREATE CAST (blob AS oid) WITHOUT FUNCTION AS IMPLICIT;
CREATE CAST (oid AS blob) WITHOUT FUNCTION AS ASSIGNMENT;
CREATE CAST (integer AS blob) WITHOUT FUNCTION AS ASSIGNMENT;
CREATE CAST (clob AS oid) WITHOUT FUNCTION AS IMPLICIT;
CREATE CAST (oid AS clob) WITHOUT FUNCTION AS ASSIGNMENT;
CREATE CAST (integer AS clob) WITHOUT FUNCTION AS ASSIGNMENT;

-- The driver knows blob and clob as type oids 90 and 91 (the stand-in maps them on the wire too).
CREATE FUNCTION sys_typoid(oid) RETURNS oid LANGUAGE sql STABLE AS
$$ SELECT CASE $1 WHEN 'sys_catalog.blob'::regtype THEN 90::oid WHEN 'sys_catalog.clob'::regtype THEN 91::oid ELSE $1 END $$;

-- Views read by the driver's catalog SQL.
CREATE VIEW sys_namespace AS
	SELECT oid, upper(nspname)::name AS nspname, nspowner, nspacl FROM pg_namespace;
CREATE VIEW sys_class AS
	SELECT oid, upper(relname)::name AS relname, relnamespace, reltype, relowner, relkind, relacl, reltuples,
		relpages, relhasindex, relpersistence
	FROM pg_class;
CREATE VIEW sys_attribute AS
	SELECT attrelid, upper(attname)::name AS attname, sys_typoid(atttypid) AS atttypid, attlen, attnum, atttypmod,
		attnotnull, atthasdef, attisdropped, attacl
	FROM pg_attribute;
CREATE VIEW sys_attrdef AS
	SELECT oid, adrelid, adnum, pg_get_expr(adbin, adrelid) AS adsrc FROM pg_attrdef;
CREATE VIEW sys_description AS
	SELECT objoid, classoid, objsubid, description FROM pg_description;
CREATE VIEW sys_index AS
	SELECT indexrelid, indrelid, indnatts, indisunique, indisprimary, indkey FROM pg_index;
CREATE VIEW sys_constraint AS
	SELECT oid, upper(conname)::name AS conname, connamespace, contype, condeferrable, condeferred, conrelid,
		conindid, confrelid, confupdtype, confdeltype, confmatchtype, conkey, confkey
	FROM pg_constraint;
CREATE VIEW sys_proc AS
	SELECT oid, upper(proname)::name AS proname, pronamespace, proowner, prokind, proretset,
		sys_typoid(prorettype) AS prorettype, pronargs,
		array_to_string(ARRAY(SELECT sys_typoid(a) FROM unnest(proargtypes) AS a), ' ')::oidvector AS proargtypes,
		CASE WHEN proallargtypes IS NOT NULL
			THEN ARRAY(SELECT sys_typoid(a) FROM unnest(proallargtypes) AS a) END AS proallargtypes,
		proargmodes, upper(proargnames::text)::text[] AS proargnames
	FROM pg_proc;
CREATE VIEW sys_type AS
	SELECT sys_typoid(oid) AS oid, upper(typname)::name AS typname, typnamespace, typowner, typlen, typbyval,
		typtype, typcategory, typrelid, typelem, typarray, typbasetype, typtypmod, typnotnull
	FROM pg_type;
CREATE VIEW sys_roles AS
	SELECT oid, upper(rolname)::name AS rolname, rolsuper, rolcanlogin FROM pg_roles;
CREATE VIEW sys_trigger AS
	SELECT t.oid, upper(t.tgname)::name AS tgname, t.tgrelid, c.relnamespace AS tgnamespace,
		CASE t.tgenabled WHEN 'D' THEN 'DISABLED' ELSE 'ENABLED' END AS tgstatus
	FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid
	WHERE NOT t.tgisinternal;
-- PostgreSQL has no packages.
CREATE VIEW sys_package AS
	SELECT NULL::oid AS oid, NULL::name AS pkgname, NULL::oid AS pkgnamespace, NULL::text AS pkgstatus WHERE false;
CREATE TABLE sys_component (component_name text PRIMARY KEY, is_support boolean NOT NULL);
INSERT INTO sys_component VALUES ('CLIENT_QUERY_CACHE', true);

-- Functions the driver calls by name.
CREATE FUNCTION sys_encoding_to_char(integer) RETURNS name LANGUAGE sql STABLE STRICT AS
$$ SELECT pg_encoding_to_char($1) $$;
-- The interval qualifier of an interval type modifier, e.g. 'YEAR TO MONTH'.
CREATE FUNCTION sys_interval_type(integer) RETURNS text LANGUAGE sql IMMUTABLE STRICT AS
$$ SELECT coalesce(nullif(upper(btrim(regexp_replace(substr(format_type(1186, $1), 9), '\(\d+\)', '', 'g'))), ''),
	'DAY TO SECOND') $$;
CREATE FUNCTION datepart(text, timestamp) RETURNS integer LANGUAGE sql IMMUTABLE STRICT AS
$$ SELECT trunc(date_part($1, $2))::integer $$;
CREATE FUNCTION datepart(text, timestamptz) RETURNS integer LANGUAGE sql STABLE STRICT AS
$$ SELECT trunc(date_part($1, $2))::integer $$;
CREATE FUNCTION datepart(text, time) RETURNS integer LANGUAGE sql IMMUTABLE STRICT AS
$$ SELECT trunc(date_part($1, $2))::integer $$;
CREATE FUNCTION datepart(text, timetz) RETURNS integer LANGUAGE sql IMMUTABLE STRICT AS
$$ SELECT trunc(date_part($1, $2))::integer $$;
CREATE FUNCTION isnull(anycompatible, anycompatible) RETURNS anycompatible LANGUAGE sql IMMUTABLE AS
$$ SELECT coalesce($1, $2) $$;
-- {fn rand(seed)} becomes random()*SetSeed(seed): seeds and returns 1.
CREATE FUNCTION setseed(double precision) RETURNS double precision LANGUAGE sql VOLATILE STRICT AS
$$ SELECT pg_catalog.setseed($1); SELECT 1::double precision $$;
-- X'4142' literals (type bit) go into bytea.
CREATE FUNCTION bit_to_bytea(bit) RETURNS bytea LANGUAGE sql IMMUTABLE STRICT AS
$$ SELECT decode(coalesce(string_agg(lpad(to_hex(substring($1 FROM i * 8 + 1 FOR 8)::bit(8)::integer), 2, '0'), ''
	ORDER BY i), ''), 'hex') FROM generate_series(0, (length($1) + 7) / 8 - 1) AS i $$;
CREATE CAST (bit AS bytea) WITH FUNCTION bit_to_bytea(bit) AS IMPLICIT;

-- Large-object functions for the fastpath ids PostgreSQL lacks (the stand-in maps the ids to these by
-- name). fd is a descriptor from lo_open. stubs/start-server.sh loads this part on every start.
CREATE OR REPLACE FUNCTION blob_truncate(fd integer, len integer) RETURNS integer LANGUAGE sql VOLATILE STRICT AS
$$ SELECT lo_truncate(fd, len) $$;
CREATE OR REPLACE FUNCTION blob_length(lob oid) RETURNS integer LANGUAGE sql VOLATILE STRICT AS
$$ SELECT octet_length(lo_get(lob)) $$;
CREATE OR REPLACE FUNCTION blob_directread(lob oid, len integer) RETURNS bytea LANGUAGE sql VOLATILE STRICT AS
$$ SELECT lo_get(lob, 0, len) $$;
-- All bytes of an open large object; its position stays where it was.
CREATE OR REPLACE FUNCTION blob_content(fd integer) RETURNS bytea LANGUAGE plpgsql VOLATILE STRICT AS
$$
DECLARE
	pos integer := lo_tell(fd);
	data bytea;
	len integer := lo_lseek(fd, 0, 2);
BEGIN
	PERFORM lo_lseek(fd, 0, 0);
	data := loread(fd, len);
	PERFORM lo_lseek(fd, pos, 0);
	RETURN data;
END
$$;
-- 0-based offset of pattern at or after the 0-based start; -2 when absent (the driver adds 1, giving
-- JDBC's -1).
CREATE OR REPLACE FUNCTION blob_position(fd integer, pattern bytea, start integer) RETURNS integer LANGUAGE sql VOLATILE STRICT AS
$$ SELECT CASE p WHEN 0 THEN -2 ELSE p - 1 + start END
	FROM (SELECT position(pattern IN substring(blob_content(fd) FROM start + 1)) AS p) AS s $$;
CREATE OR REPLACE FUNCTION blob_positionlob(fd integer, pattern integer, start integer) RETURNS integer LANGUAGE sql VOLATILE STRICT AS
$$ SELECT blob_position(fd, blob_content(pattern), start) $$;

-- The CLOB ids count characters of the text in the connection's encoding; a descriptor's byte
-- position always stands between two characters.
CREATE OR REPLACE FUNCTION clob_text(data bytea) RETURNS text LANGUAGE sql STABLE STRICT AS
$$ SELECT convert_from(data, current_setting('client_encoding')) $$;
CREATE OR REPLACE FUNCTION clob_bytes(data text) RETURNS bytea LANGUAGE sql STABLE STRICT AS
$$ SELECT convert_to(data, current_setting('client_encoding')) $$;
CREATE OR REPLACE FUNCTION clob_tell(fd integer) RETURNS integer LANGUAGE sql VOLATILE STRICT AS
$$ SELECT char_length(clob_text(substring(blob_content(fd) FOR lo_tell(fd)))) $$;
-- whence: 0 from the start, 1 from the current position, 2 from the end.
CREATE OR REPLACE FUNCTION clob_lseek(fd integer, pos integer, whence integer) RETURNS integer LANGUAGE plpgsql
VOLATILE STRICT AS
$$
DECLARE
	content text := clob_text(blob_content(fd));
BEGIN
	pos := pos + CASE whence WHEN 1 THEN clob_tell(fd) WHEN 2 THEN char_length(content) ELSE 0 END;
	PERFORM lo_lseek(fd, octet_length(clob_bytes(left(content, pos))), 0);
	RETURN pos;
END
$$;
-- Reads len characters and moves past them.
CREATE OR REPLACE FUNCTION clob_read(fd integer, len integer) RETURNS bytea LANGUAGE plpgsql VOLATILE STRICT AS
$$
DECLARE
	data bytea := clob_bytes(left(clob_text(substring(blob_content(fd) FROM lo_tell(fd) + 1)), len));
BEGIN
	PERFORM lo_lseek(fd, octet_length(data), 1);
	RETURN data;
END
$$;
-- Replaces as many characters as data holds at the current position and moves past them.
CREATE OR REPLACE FUNCTION clob_write(fd integer, data bytea) RETURNS integer LANGUAGE plpgsql VOLATILE STRICT AS
$$
DECLARE
	pos integer := lo_tell(fd);
	len integer := char_length(clob_text(data));
	tail bytea := data || clob_bytes(substr(clob_text(substring(blob_content(fd) FROM pos + 1)), len + 1));
BEGIN
	PERFORM lowrite(fd, tail);
	PERFORM lo_truncate(fd, pos + octet_length(tail));
	PERFORM lo_lseek(fd, pos + octet_length(data), 0);
	RETURN len;
END
$$;
CREATE OR REPLACE FUNCTION clob_truncate(fd integer, len integer) RETURNS integer LANGUAGE sql VOLATILE STRICT AS
$$ SELECT lo_truncate(fd, octet_length(clob_bytes(left(clob_text(blob_content(fd)), len)))) $$;
CREATE OR REPLACE FUNCTION clob_length(lob oid) RETURNS integer LANGUAGE sql VOLATILE STRICT AS
$$ SELECT char_length(clob_text(lo_get(lob))) $$;
CREATE OR REPLACE FUNCTION clob_directread(lob oid, len integer) RETURNS bytea LANGUAGE sql VOLATILE STRICT AS
$$ SELECT clob_bytes(left(clob_text(lo_get(lob)), len)) $$;
-- 0-based character offset of pattern at or after the 0-based start; -2 when absent.
CREATE OR REPLACE FUNCTION clob_position(fd integer, pattern bytea, start integer) RETURNS integer LANGUAGE sql
VOLATILE STRICT AS
$$ SELECT CASE p WHEN 0 THEN -2 ELSE p - 1 + start END
	FROM (SELECT position(clob_text(pattern) IN substr(clob_text(blob_content(fd)), start + 1)) AS p) AS s $$;
CREATE OR REPLACE FUNCTION clob_positionlob(fd integer, pattern integer, start integer) RETURNS integer LANGUAGE sql
VOLATILE STRICT AS
$$ SELECT clob_position(fd, blob_content(pattern), start) $$;

GRANT SELECT ON ALL TABLES IN SCHEMA sys_catalog TO PUBLIC;
