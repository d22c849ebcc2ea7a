package ru.vallera.pos.prismabridge;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A PRISMA packet text kept while PRISMA is offline, sent on the next connection.
 */
@Entity
@Table(name = "prisma_messages")
public class PrismaMessageEntity {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "message")
	private String message;

	public Long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "PrismaMessageEntity{id=" + id + ", message=" + message + "}";
	}
}
