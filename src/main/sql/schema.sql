-- Database objects that module test reads and writes; safe to apply again.
SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS "test";

CREATE SEQUENCE IF NOT EXISTS "test"."Transaction_ID_seq";

CREATE TABLE IF NOT EXISTS "test"."Transaction" (
	"ID" bigint PRIMARY KEY,
	"at" timestamptz NOT NULL,
	"in" numeric(24, 2),
	"out" numeric(24, 2),
	"description" varchar NOT NULL,
	"exchangeRate" float8
);

CREATE OR REPLACE VIEW "test"."Transaction_entity" AS
SELECT "ID", "at", "in", "out", "description", "exchangeRate" FROM "test"."Transaction";

DROP TYPE IF EXISTS "test"."-ngs_Transaction_type-";
CREATE TYPE "test"."-ngs_Transaction_type-" AS (
	"ID" bigint,
	"at" timestamptz,
	"in" numeric(24, 2),
	"out" numeric(24, 2),
	"description" varchar,
	"exchangeRate" float8
);
