-- Tables read by MessageLoader.loadMessage(database, userName, password).
CREATE SCHEMA base;
CREATE SCHEMA corpus;

CREATE TABLE base.person (id integer PRIMARY KEY, email text NOT NULL);

-- id is the database id that the other tables point at; messageid is the message's own number.
-- noise and response hold the text 'true' or 'false'.
CREATE TABLE corpus.message (
    id integer PRIMARY KEY,
    messageid integer NOT NULL,
    time text NOT NULL,
    period integer NOT NULL,
    messagegroup text NOT NULL,
    outcome text,
    thread integer NOT NULL,
    noise text NOT NULL DEFAULT 'false',
    response text NOT NULL DEFAULT 'false',
    subject text NOT NULL,
    body text NOT NULL
);

CREATE TABLE corpus.label (id integer PRIMARY KEY, label text NOT NULL);
CREATE TABLE corpus.label_message (
    message_messageid integer NOT NULL REFERENCES corpus.message,
    label_id integer NOT NULL REFERENCES corpus.label,
    PRIMARY KEY (message_messageid, label_id)
);

CREATE TABLE corpus.variable (id integer PRIMARY KEY, value text NOT NULL);

CREATE TABLE corpus.normalmessage (
    id integer PRIMARY KEY REFERENCES corpus.message,
    from_person_id integer NOT NULL REFERENCES base.person
);
CREATE TABLE corpus.variablesendermessage (
    id integer PRIMARY KEY REFERENCES corpus.message,
    from_variable_id integer NOT NULL REFERENCES corpus.variable
);

-- type is 'to', 'cc' or 'bcc'; recipient_id points at corpus.variable when isvariable, else at base.person.
CREATE TABLE corpus.recipient_message_person (
    id integer PRIMARY KEY,
    message_messageid integer NOT NULL REFERENCES corpus.message,
    recipient_id integer NOT NULL,
    type text NOT NULL,
    isvariable boolean NOT NULL
);
