-- PRISMA bridge: packets kept while PRISMA is offline (prismabridge.PrismaMessageEntity).
CREATE TABLE prisma_messages (
    id bigserial PRIMARY KEY,
    message text
);
