-- The product database's tables (PostgreSQL), applied to an empty database by the launcher and
-- the tests. Tables the code creates itself (raw, 10-minute, QoS data tables) are not here.

CREATE TABLE IF NOT EXISTS CountryCodeOnly (
	ip_from BIGINT NOT NULL,
	ip_to BIGINT NOT NULL,
	country_code VARCHAR(10),
	country_name VARCHAR(100)
);
CREATE INDEX IF NOT EXISTS CountryCodeOnly_range ON CountryCodeOnly (ip_from, ip_to);
