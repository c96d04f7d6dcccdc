-- The watcher's database: the cards read, and sp_insertnewid, which the card-reading library's
-- SQL calls. Safe to load again.
create table if not exists idcard (
    id        varchar(13) primary key,
    prefix    text,
    firstname text,
    surname   text,
    expire    date,
    read_at   timestamp not null default now()
);

-- 'NEW' when the card's row was inserted; 'OLD', changing nothing, when its ID is already there.
create or replace function sp_insertnewid(p_id text, p_prefix text, p_firstname text,
                                          p_surname text, p_expire date) returns text
language plpgsql as $$
begin
    insert into idcard (id, prefix, firstname, surname, expire)
    values (p_id, p_prefix, p_firstname, p_surname, p_expire)
    on conflict (id) do nothing;
    if found then return 'NEW'; end if;
    return 'OLD';
end
$$;
