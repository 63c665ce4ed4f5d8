-- Tables written by CrcDAO (crccontrolo, crcnifnipc) and MoradasDAO (bapop_moradas). MariaDB.

create table crccontrolo (
	id int not null auto_increment primary key,
	versao varchar(255),
	idOrig varchar(255),
	idReport varchar(255),
	dthCriacao varchar(255),
	seqFich varchar(255),
	idDest varchar(255)
);

create table crcnifnipc (
	idcrc int,
	nif varchar(255),
	vaAgdSum001 decimal(15,2),
	vaAgdSum002 decimal(15,2),
	vaAgdSum003 decimal(15,2),
	vaAgdSum004 decimal(15,2),
	prestMes decimal(15,2),
	numPart decimal(15,2),
	ativo int
);

create table bapop_moradas (
	NIP varchar(255),
	NIF varchar(255),
	nome varchar(255),
	morada varchar(255),
	local varchar(255),
	codPostal varchar(255),
	localidade varchar(255),
	pais varchar(255),
	accao varchar(255),
	ncartao varchar(255)
);
