-- Tables of the persistence unit "fenveren" (PostgreSQL). Safe to apply again: existing objects and
-- the seeded admin are kept. Column names are the entity field names, folded to lower case.

SET client_min_messages = warning;

CREATE SEQUENCE IF NOT EXISTS user_uid_seq;
CREATE SEQUENCE IF NOT EXISTS clientdevice_cid_seq;
CREATE SEQUENCE IF NOT EXISTS devicegroup_gid_seq;
CREATE SEQUENCE IF NOT EXISTS eventmsg_eid_seq;
CREATE SEQUENCE IF NOT EXISTS workorder_wid_seq;
CREATE SEQUENCE IF NOT EXISTS workorder_item_wiid_seq;
CREATE SEQUENCE IF NOT EXISTS workorder_status_wsid_seq;
CREATE SEQUENCE IF NOT EXISTS aimdevice_deployfile_status_dfid_seq;
CREATE SEQUENCE IF NOT EXISTS aimdevice_extend_status_sasid_seq;
CREATE SEQUENCE IF NOT EXISTS aimdevice_exec_status_desid_seq;
CREATE SEQUENCE IF NOT EXISTS aimdevice_installapp_status_aisid_seq;
CREATE SEQUENCE IF NOT EXISTS aimdevice_upgrade_status_dusid_seq;
CREATE SEQUENCE IF NOT EXISTS aimsolution_app_said_seq;

CREATE TABLE IF NOT EXISTS public.aimuser (
    uid bigint PRIMARY KEY,
    name varchar(255) NOT NULL UNIQUE,
    passwd varchar(255) NOT NULL,
    role integer NOT NULL DEFAULT 0,
    isvpn integer NOT NULL DEFAULT 0,
    repoIp varchar(255),
    vncIp varchar(255),
    vncPort varchar(255),
    licenseKey text,
    authcode text
);

CREATE TABLE IF NOT EXISTS public.aimclientdevice (
    cid bigint PRIMARY KEY,
    endpoint varchar(255) NOT NULL UNIQUE,
    regId varchar(255),
    devName varchar(255),
    address varchar(255),
    status boolean NOT NULL DEFAULT false,
    ts bigint
);

CREATE TABLE IF NOT EXISTS public.aimdevicegroup (
    gid bigint PRIMARY KEY,
    name varchar(255) NOT NULL UNIQUE,
    description text,
    uid bigint REFERENCES public.aimuser (uid)
);

-- A link goes with its device or its group.
CREATE TABLE IF NOT EXISTS public.aimdevice_group (
    cid bigint NOT NULL REFERENCES public.aimclientdevice (cid) ON DELETE CASCADE,
    gid bigint NOT NULL REFERENCES public.aimdevicegroup (gid) ON DELETE CASCADE,
    PRIMARY KEY (cid, gid)
);

CREATE TABLE IF NOT EXISTS public.aimeventmsg (
    eid bigint PRIMARY KEY,
    type integer NOT NULL DEFAULT 0,
    content text,
    ts bigint,
    deviceId varchar(255),
    devname varchar(255),
    pkgname varchar(255),
    funcId varchar(255)
);

CREATE TABLE IF NOT EXISTS public.aimworkorder (
    wid bigint PRIMARY KEY,
    name varchar(256) UNIQUE,
    description text,
    ts bigint,
    uid bigint REFERENCES public.aimuser (uid)
);

CREATE TABLE IF NOT EXISTS public.aimworkorder_item (
    wiid bigint PRIMARY KEY,
    filename varchar(255) NOT NULL,
    pkgname varchar(255),
    versionname varchar(255),
    versioncode varchar(255),
    target varchar(255) NOT NULL,
    address varchar(255) NOT NULL,
    wid bigint REFERENCES public.aimworkorder (wid)
);

CREATE TABLE IF NOT EXISTS public.aimworkorder_status (
    wsid bigint PRIMARY KEY,
    deviceId varchar(255) NOT NULL,
    devname varchar(255) NOT NULL,
    taskname varchar(255),
    filename varchar(255) NOT NULL,
    pkgname varchar(255),
    versionname varchar(255),
    versioncode varchar(255),
    target varchar(255) NOT NULL,
    address varchar(255) NOT NULL,
    status integer NOT NULL DEFAULT 0,
    ts bigint,
    tsBegin bigint,
    tsEnd bigint,
    errorCode integer NOT NULL DEFAULT 0,
    dpCount integer NOT NULL DEFAULT 0,
    wid bigint REFERENCES public.aimworkorder (wid)
);

CREATE TABLE IF NOT EXISTS public.aimdevice_deployfile_status (
    dfid bigint PRIMARY KEY,
    deviceId varchar(255) NOT NULL,
    type varchar(255) NOT NULL,
    taskname varchar(255) NOT NULL,
    devname varchar(255) NOT NULL,
    filename varchar(255) NOT NULL,
    address varchar(255) NOT NULL,
    savepath varchar(255),
    status integer NOT NULL DEFAULT 0,
    ts bigint,
    tsBegin bigint,
    tsEnd bigint,
    errorCode integer NOT NULL DEFAULT 0,
    target varchar(255)
);

CREATE TABLE IF NOT EXISTS public.aimdevice_extend_status (
    sasid bigint PRIMARY KEY,
    deviceId varchar(255) NOT NULL,
    type varchar(255) NOT NULL,
    funcId varchar(255) NOT NULL,
    taskname varchar(255) NOT NULL,
    devname varchar(255) NOT NULL,
    value text NOT NULL,
    status integer NOT NULL DEFAULT 0,
    ts bigint,
    tsBegin bigint,
    tsEnd bigint,
    errorCode integer NOT NULL DEFAULT 0,
    target varchar(255)
);

CREATE TABLE IF NOT EXISTS public.aimdevice_exec_status (
    desid bigint PRIMARY KEY,
    deviceId varchar(255) NOT NULL,
    taskname varchar(255) NOT NULL,
    devname varchar(255) NOT NULL,
    value text NOT NULL,
    status integer NOT NULL DEFAULT 0,
    ts bigint,
    tsBegin bigint,
    tsEnd bigint,
    errorCode integer NOT NULL DEFAULT 0,
    target varchar(255)
);

CREATE TABLE IF NOT EXISTS public.aimdevice_installapp_status (
    aisid bigint PRIMARY KEY,
    deviceId varchar(255) NOT NULL,
    devname varchar(255) NOT NULL,
    taskname varchar(255),
    filename varchar(255),
    pkgname varchar(255),
    versionname varchar(255),
    versioncode varchar(255),
    target varchar(255),
    address varchar(255),
    status integer NOT NULL DEFAULT 0,
    ts bigint,
    tsBegin bigint,
    tsEnd bigint,
    errorCode integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS public.aimdevice_upgrade_status (
    dusid bigint PRIMARY KEY,
    deviceId varchar(255) NOT NULL,
    deployName varchar(255) NOT NULL,
    pkgType varchar(255) NOT NULL,
    version varchar(255) NOT NULL,
    pkgName varchar(255),
    os varchar(255),
    arch varchar(255),
    extVersion varchar(255),
    comment text,
    address varchar(255),
    devname varchar(255),
    status integer NOT NULL DEFAULT 0,
    updstatus integer NOT NULL DEFAULT 0,
    errorCode integer NOT NULL DEFAULT 0,
    ts bigint,
    tsBegin bigint,
    tsEnd bigint
);

CREATE TABLE IF NOT EXISTS public.aimsolution_app (
    said bigint PRIMARY KEY,
    appname varchar(255) NOT NULL UNIQUE
);

-- admin / admin (salted PBKDF2, as PasswordUtil stores it), read by name by ConfigServlet and ServiceServlet.
INSERT INTO public.aimuser (uid, name, passwd, role, isvpn)
VALUES (nextval('user_uid_seq'), 'admin', 'pbkdf2$100000$8e6ff770f3d228b2c964ecab4208e9b2$152b730c647e3a5806f0b74f89e79c5c5255925b8be6f275b6b26fc45633b24e', 0, 0)
ON CONFLICT (name) DO NOTHING;
