-- Schema and seed data of the API server stand-in (ApiServer), loaded into H2 (MySQL mode) at start.

create table surveyors (
    surveyor_id int auto_increment primary key,
    surveyor_name varchar(100) not null,
    mobile_phone_number varchar(10) not null unique,
    password varchar(100) not null,
    email_address varchar(100) not null unique,
    active_flag char(1) not null,
    reset_otp varchar(6),
    otp_resend_count int default 0 not null,
    reset_verified_flag char(1) default 'N' not null
);

create table sessions (
    session_id varchar(32) primary key,
    surveyor_id int not null references surveyors(surveyor_id),
    start_datetime timestamp not null
);

create table food_grains (
    food_grain_id int primary key,
    food_grain_name varchar(100) not null,
    food_grain_name_hi varchar(100),
    top_level_flag char(1) not null,
    survey_eligibility_flag char(1) not null,
    sample_weight_grams decimal(7,3) not null,
    foreign_matter_organic_limit_pct decimal(5,2),
    foreign_matter_inorganic_limit_pct decimal(5,2),
    damaged_grains_limit_pct decimal(5,2),
    immature_grains_limit_pct decimal(5,2),
    admixture_limit_pct decimal(5,2),
    moisture_limit_pct decimal(5,2)
);

create table districts (
    district_id int auto_increment primary key,
    district_name varchar(100) not null,
    district_name_hi varchar(100),
    state_ut_id int not null
);

create table godowns (
    godown_id int auto_increment primary key,
    godown_name varchar(100) not null,
    godown_name_hi varchar(100),
    district_id int not null references districts(district_id)
);

create table societies (
    society_id int auto_increment primary key,
    society_name varchar(100) not null,
    society_name_hi varchar(100),
    district_id int not null references districts(district_id)
);

-- Picture paths are relative to the server's base URL, e.g. images/1.jpg
create table surveys (
    survey_id int auto_increment primary key,
    surveyor_id int not null references surveyors(surveyor_id),
    food_grain_id int not null references food_grains(food_grain_id),
    survey_type char(1) not null,
    survey_status_code char(1) not null,
    start_datetime timestamp not null,
    submission_datetime timestamp,
    completion_datetime timestamp,
    district_id int,
    godown_id int,
    challan_type char(1),
    challan_id varchar(50),
    truck_registration_num varchar(20),
    challan_picture_path varchar(100),
    society_id int,
    farmer_name varchar(100),
    farmer_registration_id varchar(50),
    farmer_photo_path varchar(100),
    foreign_matter_organic_grams decimal(7,3),
    foreign_matter_inorganic_grams decimal(7,3),
    damaged_grains_grams decimal(7,3),
    immature_grains_grams decimal(7,3),
    admixture_grams decimal(7,3),
    moisture_pct decimal(6,3),
    sample_analysis_plate_picture_path varchar(100),
    acceptance_flag char(1),
    decision_note_picture_path varchar(100)
);

create table survey_images (
    image_id int auto_increment primary key,
    survey_id int not null references surveys(survey_id),
    image_type varchar(40) not null,
    image_capture_latitude double,
    image_capture_longitude double,
    upload_datetime timestamp not null,
    jpeg blob not null
);

insert into surveyors (surveyor_name, mobile_phone_number, password, email_address, active_flag) values
    ('Asha Verma', '9876543210', 'asha1234', 'asha.verma@example.com', 'Y'),
    ('Ravi Sharma', '9123456780', 'ravi1234', 'ravi.sharma@example.com', 'N'),
    ('Mohan Das', '9000000001', 'mohan123', 'mohan.das@example.com', 'Y'),
    ('Sita Rao', '9000000002', 'sita1234', 'sita.rao@example.com', 'Y');

insert into food_grains values
    (1, 'Wheat', 'गेहूं', 'Y', 'Y', 50, 1, 0.25, 2, 2, 2, 12),
    (2, 'Paddy', 'धान', 'Y', 'Y', 20, 1, 0.25, 3, 3, 6, 17),
    (3, 'Maize', 'मक्का', 'Y', 'N', 20, 1, 0.5, 3, 3, 2, 14),
    (4, 'Gram', 'चना', 'N', 'Y', 20, 1, 0.25, 3, 3, 4, 14),
    (5, 'Mustard', 'सरसों', 'N', 'N', 20, 1, 0.25, 2, 2, 2, 8),
    (6, 'Barley', 'जौ', 'N', 'N', 20, 1, 0.25, 2, 2, 2, 12);

insert into districts (district_name, district_name_hi, state_ut_id) values
    ('Bhopal', 'भोपाल', 20),
    ('Indore', 'इंदौर', 20),
    ('Sehore', 'सीहोर', 20),
    ('Nagpur', 'नागपुर', 21),
    ('Vidisha', null, 20);

insert into godowns (godown_name, godown_name_hi, district_id) values
    ('Bhopal Central Godown', 'भोपाल केंद्रीय गोदाम', 1),
    ('Berasia Godown', 'बैरसिया गोदाम', 1),
    ('Sanwer Godown', 'सांवेर गोदाम', 2),
    ('Ashta Godown', 'आष्टा गोदाम', 3),
    ('Kamptee Godown', 'कामठी गोदाम', 4);

insert into societies (society_name, society_name_hi, district_id) values
    ('Berasia Kisan Society', 'बैरसिया किसान समिति', 1),
    ('Phanda Society', 'फंदा समिति', 1),
    ('Depalpur Society', 'देपालपुर समिति', 2),
    ('Ashta Society', 'आष्टा समिति', 3),
    ('Kamptee Society', 'कामठी समिति', 4);

-- Asha Verma's surveys, one or more of each status
insert into surveys (surveyor_id, food_grain_id, survey_type, survey_status_code, start_datetime, submission_datetime, completion_datetime,
        district_id, godown_id, challan_type, challan_id, truck_registration_num, challan_picture_path, society_id, farmer_name, farmer_registration_id,
        foreign_matter_organic_grams, foreign_matter_inorganic_grams, damaged_grains_grams, immature_grains_grams, admixture_grams, moisture_pct,
        sample_analysis_plate_picture_path, acceptance_flag, decision_note_picture_path) values
    (1, 1, 'G', 'C', timestamp '2026-11-02 09:40:00', timestamp '2026-11-02 11:05:00', timestamp '2026-11-02 11:20:00',
        1, 1, 'T', 'TC-1001', 'MP04AB1234', 'images/1.jpg', 1, null, null, 0.1, 0.02, 0.3, 0.25, 0.2, 11.5, 'images/1.jpg', 'Y', 'images/1.jpg'),
    (1, 2, 'P', 'L', timestamp '2026-11-10 10:15:00', timestamp '2026-11-10 12:00:00', null,
        2, null, null, null, null, null, 3, 'Ramesh Patel', 'FR-2201', 0.15, 0.03, 0.5, 0.4, 1, 16, 'images/1.jpg', 'N', null),
    (1, 2, 'P', 'I', timestamp '2026-12-01 08:30:00', timestamp '2026-12-01 10:45:00', null,
        1, null, null, null, null, null, 2, 'Suresh Yadav', 'FR-3302', 0.12, 0.04, 0.45, 0.3, 0.9, 15.2, 'images/1.jpg', 'Y', null),
    (1, 1, 'G', 'U', timestamp '2026-12-15 09:00:00', null, null,
        1, 2, 'T', 'TC-2040', 'MP04CD5678', null, 2, null, null, 0.12, null, null, null, null, null, null, null, null),
    (1, 4, 'P', 'U', timestamp '2026-12-16 14:20:00', null, null,
        3, null, null, null, null, null, 4, 'Kamla Bai', 'FR-4410', null, null, null, null, null, null, null, null, null);

insert into survey_images (survey_id, image_type, image_capture_latitude, image_capture_longitude, upload_datetime, jpeg) values
    (1, 'challan_picture', 23.2599, 77.4126, timestamp '2026-11-02 09:55:00',
        X'FFD8FFE000104A46494600010200000100010000FFDB004300080606070605080707070909080A0C140D0C0B0B0C1912130F141D1A1F1E1D1A1C1C20242E2720222C231C1C2837292C30313434341F27393D38323C2E333432FFDB0043010909090C0B0C180D0D1832211C213232323232323232323232323232323232323232323232323232323232323232323232323232323232323232323232323232FFC00011080010001003012200021101031101FFC4001F0000010501010101010100000000000000000102030405060708090A0BFFC400B5100002010303020403050504040000017D01020300041105122131410613516107227114328191A1082342B1C11552D1F02433627282090A161718191A25262728292A3435363738393A434445464748494A535455565758595A636465666768696A737475767778797A838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE1E2E3E4E5E6E7E8E9EAF1F2F3F4F5F6F7F8F9FAFFC4001F0100030101010101010101010000000000000102030405060708090A0BFFC400B51100020102040403040705040400010277000102031104052131061241510761711322328108144291A1B1C109233352F0156272D10A162434E125F11718191A262728292A35363738393A434445464748494A535455565758595A636465666768696A737475767778797A82838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE2E3E4E5E6E7E8E9EAF2F3F4F5F6F7F8F9FAFFDA000C03010002110311003F00E9A8A28AF9E3D53FFFD9');
